/*
 * When invoked with no arguments, passes the captured item's id to handleDragStart.
 */
package com.nornenix.player.ui.playlist

import com.nornenix.player.model.PlaylistItem

internal class PlaylistItemDragStart(
    private val handleDragStart: (Long) -> Unit,
    private val item: PlaylistItem
) : () -> Unit {
    override fun invoke() {
        handleDragStart(item.id)
    }
}
