package com.nornenix.player.ui.playlist

import com.nornenix.player.data.db.entities.PlaylistItemEntity
import com.nornenix.player.model.PlaylistItem
import com.nornenix.player.model.toModel
import kotlinx.coroutines.flow.FlowCollector

class DetailItemsMapCollector<T>(
    private val downstream: FlowCollector<List<PlaylistItem>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // T is not enforced, so every value must be a List<PlaylistItemEntity>. Otherwise mapping
        // fails with ClassCastException.
        val items: List<PlaylistItem> = (value as List<PlaylistItemEntity>).map(PlaylistItemEntity::toModel)
        downstream.emit(items)
    }
}
