/*
 * Provides Room access to remote_sources, listed by name both as a stream and as a one-off read.
 */
package com.nornenix.player.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.nornenix.player.data.db.entities.RemoteSourceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface RemoteSourceDao {
    @Query("SELECT * FROM remote_sources ORDER BY name")
    fun observeAll(): Flow<List<RemoteSourceEntity>>
    @Query("SELECT * FROM remote_sources ORDER BY name")
    suspend fun getAll(): List<RemoteSourceEntity>
    /**
     * Returns the row id; because of REPLACE, an entity with an existing id overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: RemoteSourceEntity): Long
    @Query("DELETE FROM remote_sources WHERE id = :id")
    suspend fun deleteById(id: Long)
    /**
     * Changes only last_connected_at; an unknown id updates no rows.
     */
    @Query("UPDATE remote_sources SET last_connected_at = :timestamp WHERE id = :id")
    suspend fun touchLastConnected(id: Long, timestamp: Long)
}
