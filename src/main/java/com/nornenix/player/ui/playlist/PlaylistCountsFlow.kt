/*
 * Cold Flow wrapper that maps each item-row list to a count map via PlaylistCountsCollector; every
 * collect starts a new upstream collection.
 */
package com.nornenix.player.ui.playlist

import com.nornenix.player.data.db.entities.PlaylistItemEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PlaylistCountsFlow(private val upstream: Flow<List<PlaylistItemEntity>>) : Flow<Map<Long, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, Int>>) {
        upstream.collect(PlaylistCountsCollector(collector))
    }
}
