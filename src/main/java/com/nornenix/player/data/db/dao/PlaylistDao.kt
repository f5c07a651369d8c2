/*
 * Provides Room create, read, update and delete calls for the playlists table; observeAll lists
 * the most recently updated playlists first.
 */
package com.nornenix.player.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.nornenix.player.data.db.entities.PlaylistEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistDao {
    /**
     * Returns the new row id; because of REPLACE, an entity whose id already exists overwrites
     * that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(entity: PlaylistEntity): Long
    @Update suspend fun update(entity: PlaylistEntity)
    @Query("DELETE FROM playlists WHERE id = :id") suspend fun deleteById(id: Long)
    @Query("SELECT * FROM playlists ORDER BY updatedAt DESC") fun observeAll(): Flow<List<PlaylistEntity>>
    /**
     * Has no ORDER BY, so rows come back in whatever order SQLite returns them.
     */
    @Query("SELECT * FROM playlists") suspend fun getAll(): List<PlaylistEntity>
    @Query("SELECT * FROM playlists WHERE id = :id") suspend fun getById(id: Long): PlaylistEntity?
}
