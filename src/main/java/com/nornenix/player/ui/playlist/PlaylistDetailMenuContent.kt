/*
 * Builds five dropdown entries: add files, add folder, sort, edit info and delete playlist, each
 * with a remembered click handler. Every handler first writes false to the shared menuExpanded
 * state. It then either calls the caller's callback or sets showSort to true. The items list is
 * only read, to decide whether the sort entry is enabled.
 */
package com.nornenix.player.ui.playlist

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.nornenix.player.model.PlaylistItem

// Overflow menu entries of the playlist detail screen; each entry closes the menu before acting.
@Composable
internal fun ColumnScope.PlaylistDetailDropdownMenuContent(
    menuExpanded: MutableState<Boolean>,
    showSort: MutableState<Boolean>,
    onAddFiles: () -> Unit,
    onAddFolder: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    items: List<PlaylistItem>
) {
    // A delegated var, so each assignment below writes straight through to the MutableState the
    // caller owns.
    var expanded by menuExpanded
    // Keyed on onAddFiles, so a new callback from the caller replaces the cached handler; without
    // the key the previous lambda would keep running.
    val addFilesSelect = remember(onAddFiles) {
        {
            expanded = false
            onAddFiles()
        }
    }
    DropdownMenuItem(
        text = {
            Text("添加文件", color = androidx.compose.ui.graphics.Color.White)
        },
        onClick = addFilesSelect,
        leadingIcon = {
            Icon(Icons.Default.Add, contentDescription = null)
        }
    )
    val addFolderSelect = remember(onAddFolder) {
        {
            expanded = false
            onAddFolder()
        }
    }
    DropdownMenuItem(
        text = {
            Text("添加文件夹", color = androidx.compose.ui.graphics.Color.White)
        },
        onClick = addFolderSelect,
        leadingIcon = {
            Icon(Icons.Default.AddCircle, contentDescription = null)
        }
    )
    // Not keyed, because it calls no callback and only writes the captured MutableState objects.
    val sortSelect = remember {
        {
            expanded = false
            showSort.value = true
        }
    }
    // Sorting is disabled for an empty playlist: with zero items this entry is greyed out while
    // the other four stay enabled.
    DropdownMenuItem(
        text = {
            Text("文件排序", color = androidx.compose.ui.graphics.Color.White)
        },
        onClick = sortSelect,
        leadingIcon = {
            Icon(Icons.Default.List, contentDescription = null)
        },
        enabled = !items.isEmpty()
    )
    val renameSelect = remember(onRename) {
        {
            expanded = false
            onRename()
        }
    }
    DropdownMenuItem(
        text = {
            Text("编辑信息", color = androidx.compose.ui.graphics.Color.White)
        },
        onClick = renameSelect,
        leadingIcon = {
            Icon(Icons.Default.Edit, contentDescription = null)
        }
    )
    // As in every entry, the menu is closed before onDelete runs, so the callback already sees
    // menuExpanded as false.
    val deleteSelect = remember(onDelete) {
        {
            expanded = false
            onDelete()
        }
    }
    DropdownMenuItem(
        text = {
            Text("删除歌单", color = androidx.compose.ui.graphics.Color.White)
        },
        onClick = deleteSelect,
        leadingIcon = {
            Icon(Icons.Default.Delete, contentDescription = null)
        }
    )
}
