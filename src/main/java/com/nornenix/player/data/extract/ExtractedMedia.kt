package com.nornenix.player.data.extract

import com.nornenix.player.model.MediaModel

/**
 * Result of extracting a shareable link.
 *
 * @property pageUrl The link the user shared (or the canonical page URL).
 * @property title Human-readable title, used as the media display name.
 * @property streamUrl Direct media URL handed to the player.
 * @property headers Headers required to fetch [streamUrl].
 * @property durationMs Best-effort duration, 0 when unknown.
 * @property isVideo True when the stream is a video track, false for audio-only.
 */
data class ExtractedMedia(
    val pageUrl: String,
    val title: String,
    val streamUrl: String,
    val headers: Map<String, String> = emptyMap(),
    val durationMs: Long = 0L,
    val isVideo: Boolean = true,
) {
    /** Convert to the app-wide [MediaModel] so the player/list can use it uniformly. */
    fun toModel(): MediaModel = MediaModel(
        id = pageUrl,
        title = title,
        type = if (isVideo) MediaModel.MediaType.VIDEO else MediaModel.MediaType.AUDIO,
        source = MediaModel.SourceType.ONLINE,
        path = streamUrl,
        durationMs = durationMs,
    )
}
