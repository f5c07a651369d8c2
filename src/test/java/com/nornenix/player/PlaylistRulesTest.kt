/*
 * Checks sortPlaylistItems on three rows whose titles differ in case and whose sizes are out of
 * order; the function returns item ids, so each assertion reads as an order of ids.
 */
package com.nornenix.player

import com.nornenix.player.data.db.entities.PlaylistItemEntity
import com.nornenix.player.ui.playlist.SortCriteria
import com.nornenix.player.ui.playlist.sortPlaylistItems
import org.junit.Assert.assertEquals
import org.junit.Test

class PlaylistRulesTest {
    @Test
    fun sortIgnoresCaseAndReversesForDescending() {
        fun item(id: Long, title: String, size: Long) =
            PlaylistItemEntity(id = id, playlistId = 1, position = id.toInt(), title = title, uri = "u$id",
                mimeType = "video/mp4", mediaType = "VIDEO", sizeBytes = size)
        val items = listOf(item(1, "b.mp4", 30), item(2, "A.mp4", 10), item(3, "c.mp4", 20))
        // With true, the titles come out as A, b, c (ids 2, 1, 3); with false, the sizes come out
        // as 30, 20, 10 (ids 1, 3, 2).
        assertEquals(listOf(2L, 1L, 3L), sortPlaylistItems(items, SortCriteria.TITLE, true))
        assertEquals(listOf(1L, 3L, 2L), sortPlaylistItems(items, SortCriteria.SIZE, false))
    }
}
