/*
 * Provides Room queries over the favorites table: a newest-first observable list, an insert, and
 * deletes by media key or by source.
 */
package com.nornenix.player.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.nornenix.player.data.db.entities.FavoriteEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteDao {
    @Query("SELECT * FROM favorites ORDER BY created_at DESC")
    fun observeAll(): Flow<List<FavoriteEntity>>
    /**
     * Ignoring conflicts on the unique media_key index leaves an existing favorite unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun add(entity: FavoriteEntity)
    @Query("DELETE FROM favorites WHERE media_key = :mediaKey")
    suspend fun removeByKey(mediaKey: String)
    @Query("DELETE FROM favorites WHERE source_id = :sourceId")
    suspend fun removeBySource(sourceId: Long)
}
