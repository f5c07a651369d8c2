/*
 * Stores favorited media as Room rows, one per source-and-path key built by keyOf, and the unique
 * media_key index allows only one row per key.
 */
package com.nornenix.player.data.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "favorites", indices = [Index("media_key", unique = true)])
data class FavoriteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "media_key") val mediaKey: String,
    val title: String,
    val path: String,
    @ColumnInfo(name = "source_id") val sourceId: Long,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
) {
    companion object {
        /**
         * For example, source 3 and path /movies/a.mp4 give the key 3:/movies/a.mp4, the form
         * mediaKey is expected to hold.
         */
        fun keyOf(sourceId: Long, path: String): String = "$sourceId:$path"
    }
}
