/*
 * Stores one playlist entry as a Room row, tied to its playlist through playlistId, with position
 * holding its place; mediaType defaults to VIDEO.
 */
package com.nornenix.player.data.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playlist_items")
data class PlaylistItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val playlistId: Long,
    val position: Int,
    val title: String,
    val uri: String,
    val mimeType: String = "",
    val mediaType: String = "VIDEO",
    val durationMs: Long = 0,
    val sizeBytes: Long = 0,
)
