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
    val platformId: String = "",
    val videoQuality: Quality? = null,
    val quality: Quality? = null,
    val audioQuality: Quality? = null,
    val videoCdnUrls: List<String>? = null,
    val musicId: String? = null,
    val codec: String? = null,
    val fileSize: Long? = null,
    val hasRiskControlWarning: Boolean = false,
) {
    /** A stream quality as shown to the user. */
    data class Quality(val label: String)

    /** The platform's own id of the content, when the extractor gave one. */
    fun effectiveContentId(): String = musicId.orEmpty()

    /** Convert to the app-wide [MediaModel] so the player/list can use it uniformly. */
    fun toModel(): MediaModel = MediaModel(
        key = pageUrl,
        title = title,
        type = if (isVideo) MediaModel.MediaType.VIDEO else MediaModel.MediaType.AUDIO,
        source = MediaModel.SourceType.ONLINE,
        uri = streamUrl,
        durationMs = durationMs,
    )
}
