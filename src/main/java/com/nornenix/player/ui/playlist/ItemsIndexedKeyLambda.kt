/*
 * Turns an (index, item) key function into an index-only one by reading items at that index.
 */
package com.nornenix.player.ui.playlist

import com.nornenix.player.model.PlaylistItem

class ItemsIndexedKeyLambda(
    private val key: (Int, PlaylistItem) -> Any,
    private val items: List<PlaylistItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
