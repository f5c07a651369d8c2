/*
 * Collector that turns each snapshot of all item rows into counts per playlist and emits that map
 * downstream.
 */
package com.nornenix.player.ui.playlist

import com.nornenix.player.data.db.entities.PlaylistItemEntity
import kotlinx.coroutines.flow.FlowCollector

/**
 * 把 items 表按 playlistId 分组计数, 输出 playlistId 到条目数的映射.
 */
class PlaylistCountsCollector(
    private val downstream: FlowCollector<Map<Long, Int>>,
) : FlowCollector<List<PlaylistItemEntity>> {
    /**
     * For example, rows with playlistId 1, 1 and 2 give {1=2, 2=1}; playlists with no rows are
     * absent rather than 0, and an empty list gives an empty map.
     */
    override suspend fun emit(value: List<PlaylistItemEntity>) = downstream.emit(
        value.groupBy(PlaylistItemEntity::playlistId)
            .mapValues { it.value.size }
    )
}
