package com.nornenix.player.ui.playlist

import androidx.compose.runtime.Composer
import com.nornenix.player.model.PlaylistItem

/**
 * Holds one row's arguments for re-invoking restartPlaylistItemRow. Values are passed by position,
 * so the constructor order must match that function's parameters.
 */
class PlaylistScreenLambda29(
    val startIndex: Int,
    val endIndex: Int,
    val item: PlaylistItem,
    val selected: Boolean,
    val offsetY: Float,
    val onClick: () -> Unit,
    val onDragStart: (Float) -> Unit,
    val onMoveUp: () -> Unit,
    val onMoveDown: () -> Unit,
    val onRemove: () -> Unit,
    val onTouch: () -> Unit,
    val onDragEnd: () -> Unit,
    val itemIndex: Int,
    val totalCount: Int
) : Function2<Composer?, Int, Any?> {
    override fun invoke(composer: Composer?, i: Int): Any? {
        return restartPlaylistItemRow(startIndex, endIndex, item, selected, offsetY, onClick, onDragStart, onMoveUp, onMoveDown, onRemove, onTouch, onDragEnd, itemIndex, totalCount, composer, i)
    }
}
