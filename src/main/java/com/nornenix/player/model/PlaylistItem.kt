/*
 * One entry of a playlist, tied to it by playlistId and ordered by position.
 */
package com.nornenix.player.model

data class PlaylistItem(
    val id: Long,
    val playlistId: Long,
    val position: Int,
    val title: String,
    val uri: String,
    val mimeType: String,
    val isVideo: Boolean,
    val durationMs: Long,
    val sizeBytes: Long
)
