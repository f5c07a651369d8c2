package com.nornenix.player.data.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * mediaKey is stored in the unique uri column, so saving the same media again replaces its row.
 */
@Entity(tableName = "playback_history", indices = [Index("uri", unique = true)])
data class PlaybackHistory(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "uri") val mediaKey: String,
    val sourceType: String,
    val mediaType: String = "",
    val title: String,
    val playUri: String = "",
    val durationMs: Long = 0,
    val positionMs: Long = 0,
    @ColumnInfo(name = "lastPlayedAt") val playedAt: Long = System.currentTimeMillis(),
)
