/*
 * Collector adapter that converts each list of database rows into model items and forwards it
 * downstream, one emission per upstream emission.
 */
package com.nornenix.player.ui.playlist

import com.nornenix.player.data.db.entities.PlaylistItemEntity
import com.nornenix.player.model.PlaylistItem
import com.nornenix.player.model.toModel
import kotlinx.coroutines.flow.FlowCollector

class DetailItemsMapCollector(
    private val downstream: FlowCollector<List<PlaylistItem>>,
) : FlowCollector<List<PlaylistItemEntity>> {
    override suspend fun emit(value: List<PlaylistItemEntity>) {
        // Order is kept, and an empty row list forwards an empty list.
        val items: List<PlaylistItem> = value.map(PlaylistItemEntity::toModel)
        downstream.emit(items)
    }
}
