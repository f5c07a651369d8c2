/*
 * Describes one playlist as a Room row; createdAt and updatedAt both default to the current time
 * in milliseconds at construction.
 */
package com.nornenix.player.data.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playlists")
data class PlaylistEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val sourceUri: String = "",
    val folderName: String = "",
)
