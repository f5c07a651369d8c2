package com.nornenix.player.ui.playlist

import androidx.compose.runtime.Composer
import com.nornenix.player.model.Playlist
import com.nornenix.player.model.PlaylistItem

/**
 * Holds every argument of the detail screen so it can be called again with the same values on
 * recomposition. The composer and the Int are passed through unchanged.
 */
class PlaylistScreenLambda23(
    val playlist: Playlist,
    val items: List<PlaylistItem>,
    val onAddFiles: () -> Unit,
    val onAddFolder: () -> Unit,
    val onRename: () -> Unit,
    val onDelete: () -> Unit,
    val handleDragStart: (Long) -> Unit,
    val onMoveItem: (Long, Int) -> Unit,
    val onDrop: (Long, Int) -> Unit,
    val onReorder: (Long, Int) -> Unit,
    val onEdit: () -> Unit,
    val onSort: () -> Unit,
    val selectedIndex: Int,
    val draggingIndex: Int
) : Function2<Composer?, Int, Any?> {
    override fun invoke(composer: Composer?, i: Int): Any? {
        return restartPlaylistDetailScreen(playlist, items, onAddFiles, onAddFolder, onRename, onDelete, handleDragStart, onMoveItem, onDrop, onReorder, onEdit, onSort, selectedIndex, draggingIndex, composer, i)
    }
}
