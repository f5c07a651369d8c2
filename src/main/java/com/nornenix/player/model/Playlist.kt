/*
 * A saved playlist with its item count; displayName gives a fixed label when name is empty.
 */
package com.nornenix.player.model

data class Playlist(
    val id: Long,
    val name: String,
    val itemCount: Int,
    val folderName: String,
    val sourceUri: String,
    val updatedAt: Long
) {
    val displayName: String
        get() = name.ifEmpty { "未命名播放列表" }
}
