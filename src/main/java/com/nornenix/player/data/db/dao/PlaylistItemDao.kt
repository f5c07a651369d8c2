/*
 * Provides Room access to playlist_items, where the order within a playlist comes from the
 * position column rather than from id. Inserting, moving and counting all work on that column.
 * None of these calls renumber the other rows when one item is deleted or moved.
 */
package com.nornenix.player.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.nornenix.player.data.db.entities.PlaylistItemEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistItemDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(item: PlaylistItemEntity): Long
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertAll(items: List<PlaylistItemEntity>)
    @Update suspend fun update(item: PlaylistItemEntity)
    @Query("DELETE FROM playlist_items WHERE id = :id") suspend fun deleteById(id: Long)
    @Query("DELETE FROM playlist_items WHERE playlistId = :playlistId") suspend fun deleteByPlaylist(playlistId: Long)
    /**
     * Sorts every item of every playlist by position alone, so items from different playlists are
     * mixed together.
     */
    @Query("SELECT * FROM playlist_items ORDER BY position") fun observeAll(): Flow<List<PlaylistItemEntity>>
    @Query("SELECT * FROM playlist_items WHERE playlistId = :playlistId ORDER BY position") suspend fun getByPlaylist(playlistId: Long): List<PlaylistItemEntity>
    @Query("SELECT * FROM playlist_items WHERE playlistId = :playlistId ORDER BY position") fun observeByPlaylist(playlistId: Long): Flow<List<PlaylistItemEntity>>
    @Query("UPDATE playlist_items SET position = :pos WHERE id = :id") suspend fun setPosition(id: Long, pos: Int)
    @Query("SELECT COUNT(*) FROM playlist_items WHERE playlistId = :playlistId") suspend fun count(playlistId: Long): Int
    /**
     * COALESCE gives -1 for an empty playlist, so maxPosition + 1 is 0 for the first item; with
     * positions 0, 1 and 2 it returns 2, and the next item goes at 3.
     */
    @Query("SELECT COALESCE(MAX(position), -1) FROM playlist_items WHERE playlistId = :playlistId") suspend fun maxPosition(playlistId: Long): Int
}
