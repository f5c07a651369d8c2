/*
 * When invoked, hands the whole captured item, not just its id, to onRemoveItem.
 */
package com.nornenix.player.ui.playlist

import com.nornenix.player.model.PlaylistItem

internal class PlaylistItemRemove(
    private val onRemoveItem: (PlaylistItem) -> Unit,
    private val item: PlaylistItem
) : () -> Unit {
    override fun invoke() {
        onRemoveItem(item)
    }
}
