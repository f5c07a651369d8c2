/*
 * Provides Room access to playback_history, where rows are addressed by their uri column: a
 * most-recent-first stream, a lookup, a save and deletes.
 */
package com.nornenix.player.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.nornenix.player.data.db.entities.PlaybackHistory
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaybackHistoryDao {
    /**
     * Emits at most limit rows, 100 by default, and emits again whenever the table changes.
     */
    @Query("SELECT * FROM playback_history ORDER BY lastPlayedAt DESC LIMIT :limit")
    fun recentFlow(limit: Int = 100): Flow<List<PlaybackHistory>>
    @Query("SELECT * FROM playback_history WHERE uri = :key LIMIT 1")
    suspend fun getByKey(key: String): PlaybackHistory?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun save(history: PlaybackHistory)
    @Query("DELETE FROM playback_history WHERE uri = :key") suspend fun delete(key: String)
    @Query("DELETE FROM playback_history") suspend fun clearAll()
}
