package com.nornenix.player.ui.playlist

import com.nornenix.player.model.PlaylistItem

class ItemsIndexedTypeLambda(
    private val items: List<PlaylistItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The element is read only for its index check; there is no content type.
        items[index]
        // Null gives every row the same content type for reuse.
        return null
    }
}
