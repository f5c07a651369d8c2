/*
 * Cold Flow wrapper that maps entity lists to model lists: each collect starts a new upstream
 * collection and sends every value through DetailItemsMapCollector.
 */
package com.nornenix.player.ui.playlist

import com.nornenix.player.data.db.entities.PlaylistItemEntity
import com.nornenix.player.model.PlaylistItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DetailItemsMapFlow(
    private val upstream: Flow<List<PlaylistItemEntity>>,
) : Flow<List<PlaylistItem>> {
    override suspend fun collect(collector: FlowCollector<List<PlaylistItem>>) {
        upstream.collect(DetailItemsMapCollector(collector))
    }
}
