/*
 * Joins playlist entities with a playlistId-to-count map, keeping the entity list order; counts
 * for ids not in the list are ignored.
 */
package com.nornenix.player.ui.playlist

import com.nornenix.player.data.db.entities.PlaylistEntity
import com.nornenix.player.model.Playlist
import com.nornenix.player.model.toModel

/**
 * 把歌单实体与按 playlistId 统计的条目数合成 Playlist 模型, 没有计数的歌单记为 0.
 */
internal class PlaylistsWithCounts {
    /**
     * For example, counts {1=2} with playlists 1 and 3 give itemCount 2 and 0.
     */
    suspend operator fun invoke(
        list: List<PlaylistEntity>,
        counts: Map<Long, Int>,
    ): List<Playlist> = list.map { it.toModel(itemCount = counts[it.id] ?: 0) }
}
