package com.nornenix.player.data.db.entities

import com.nornenix.player.model.RemoteSource

data class RemoteSourceEntity(
    val id: Long = 0L,
    val name: String,
    val baseUrl: String,
    val username: String = "",
    val password: String = "",
    val enabled: Boolean = true,
    val lastConnectedAt: Long = 0L
) {
    fun toModel(): RemoteSource = RemoteSource(id, name, baseUrl, username, password, enabled)

    companion object {
        // lastConnectedAt is not part of the model, so an entity built here always has it reset to
        // 0.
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
