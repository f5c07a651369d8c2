package com.nornenix.player.data.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * With no unique index on mediaKey, the same media can leave several history rows.
 */
@Entity(tableName = "playback_history")
data class PlaybackHistory(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val mediaKey: String,
    val sourceType: String,
    val mediaType: String = "",
    val title: String,
    val playUri: String = "",
    val durationMs: Long = 0,
    val positionMs: Long = 0,
    val playedAt: Long = System.currentTimeMillis(),
)
