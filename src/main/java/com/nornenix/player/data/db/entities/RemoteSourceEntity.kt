/*
 * Stores a remote source as a Room row in the remote_sources table and converts it to and from the
 * RemoteSource model. The model has no field for lastConnectedAt, so toModel drops that value and
 * fromModel always sets it to 0.
 */
package com.nornenix.player.data.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.nornenix.player.model.RemoteSource

@Entity(tableName = "remote_sources")
data class RemoteSourceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val name: String,
    @ColumnInfo(name = "base_url") val baseUrl: String,
    val username: String = "",
    val password: String = "",
    val enabled: Boolean = true,
    @ColumnInfo(name = "last_connected_at") val lastConnectedAt: Long = 0L
) {
    fun toModel(): RemoteSource = RemoteSource(id, name, baseUrl, username, password, enabled)

    companion object {
        fun fromModel(model: RemoteSource): RemoteSourceEntity =
            RemoteSourceEntity(
                id = model.id,
                name = model.name,
                baseUrl = model.baseUrl,
                username = model.username,
                password = model.password,
                enabled = model.enabled
            )
    }
}
