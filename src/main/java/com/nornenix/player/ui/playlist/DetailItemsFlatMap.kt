/*
 * Turns a nullable selected playlist id into a stream of that playlist's items; the (collector,
 * id) signature matches a flow transform lambda.
 */
package com.nornenix.player.ui.playlist

import com.nornenix.player.model.PlaylistItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * 详情页当前歌单的 items 流. 未选中歌单时为空列表, 否则观察该歌单的 items.
 * 切歌单时跳到新歌单的 Flow.
 */
class DetailItemsFlatMap(
    private val viewModel: PlaylistViewModel,
) {
    /**
     * emitAll suspends until the inner flow ends or the collecting coroutine is cancelled; a null
     * id emits one empty list, and an id streams DAO rows converted through DetailItemsMapFlow.
     */
    suspend operator fun invoke(
        collector: FlowCollector<List<PlaylistItem>>,
        playlistId: Long?,
    ) = collector.emitAll(
        if (playlistId == null) flowOf(emptyList())
        else DetailItemsMapFlow(viewModel.database.playlistItemDao().observeByPlaylist(playlistId))
    )
}
