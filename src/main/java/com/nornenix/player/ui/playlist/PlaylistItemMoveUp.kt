/*
 * When invoked, calls onMoveItem with the captured item's id and the value -1.
 */
package com.nornenix.player.ui.playlist

import com.nornenix.player.model.PlaylistItem

internal class PlaylistItemMoveUp(
    private val onMoveItem: (Long, Int) -> Unit,
    private val item: PlaylistItem
) : () -> Unit {
    override fun invoke() {
        onMoveItem(item.id, -1)
    }
}
