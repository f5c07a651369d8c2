package com.nornenix.player.ui.playlist

import androidx.compose.runtime.Composer
import com.nornenix.player.model.Playlist
import com.nornenix.player.model.PlaylistItem

class PlaylistScreenLambda26(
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
    /**
     * Captures the same arguments as PlaylistScreenLambda23 but re-enters through
     * restartPlaylistDetailScreenEarly. Values are passed by position, so keep the order matching.
     */
    override fun invoke(composer: Composer?, i: Int): Any? {
        return restartPlaylistDetailScreenEarly(playlist, items, onAddFiles, onAddFolder, onRename, onDelete, handleDragStart, onMoveItem, onDrop, onReorder, onEdit, onSort, selectedIndex, draggingIndex, composer, i)
    }
}
