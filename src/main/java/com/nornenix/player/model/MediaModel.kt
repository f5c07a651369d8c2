/*
 * One playable item, video or audio, from local storage, WebDAV or online; size and duration
 * default to 0, contentId to -1.
 */
package com.nornenix.player.model

/**
 * 统一的媒体模型。
 */
data class MediaModel(
    val key: String,
    val title: String,
    val type: MediaType,
    val source: SourceType,
    val uri: String,
    val durationMs: Long = 0,
    val sizeBytes: Long = 0,
    val folderPath: String = "",
    val contentId: Long = -1
) {
    enum class MediaType { VIDEO, AUDIO }
    enum class SourceType { LOCAL, WEBDAV, ONLINE }

    /**
     * True only for VIDEO.
     */
    val isVideo: Boolean get() = type == MediaType.VIDEO
}
