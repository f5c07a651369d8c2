/*
 * Renders the local library from LibraryViewModel's flows: the permission request, the scanning
 * indicator, recent playback, videos, audios and folders. A tap plays the list the item stands in
 * from that item; a long press starts selection, and the selected items go to an existing or a new
 * playlist through the shared PlaylistViewModel.
 */
package com.nornenix.player.ui.library

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.nornenix.player.data.db.entities.PlaybackHistory
import com.nornenix.player.model.MediaModel
import com.nornenix.player.ui.icons.AppIcons
import com.nornenix.player.ui.playlist.PlaylistNameDialog
import com.nornenix.player.ui.playlist.PlaylistViewModel
import com.nornenix.player.util.FormatUtil

/**
 * 媒体库页：权限申请 → MediaStore 扫描结果（最近播放 / 视频 / 音频 / 文件夹），长按多选加入播放列表。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(
    vm: LibraryViewModel,
    playlistVm: PlaylistViewModel,
    onPlay: (List<MediaModel>, Int) -> Unit,
    onOpenHistory: (PlaybackHistory) -> Unit,
    modifier: Modifier = Modifier,
) {
    // All three flows are read as Compose state, so each emission from either view model
    // recomposes the screen. The section lists, the selection counts and the picker's playlist
    // names follow without extra wiring.
    val state by vm.uiState.collectAsState()
    val recent by vm.recentHistory.collectAsState()
    val playlists by playlistVm.playlists.collectAsState()

    // Selected items by media key; selection mode lasts while at least one is selected.
    val selected = remember { mutableStateListOf<String>() }
    // Holds the paths of the folders whose contents are shown; a folder header's tap adds or
    // removes its path. Like the selection, it is kept with remember, so it starts empty again
    // after a configuration change.
    val expanded = remember { mutableStateListOf<String>() }
    // These buttons never open the two dialogs together: the picker's new-playlist button closes
    // the picker before it opens the name dialog.
    var showPicker by remember { mutableStateOf(false) }
    var showNewName by remember { mutableStateOf(false) }

    // Only the media permissions decide the result; the notification one is asked alongside and
    // may be refused without hiding the library.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        vm.onPermissionResult(vm.requiredMediaPermissions().all { result[it] == true })
    }

    // Keyed on Unit, this runs once each time the screen enters composition, not on every
    // recomposition. The permission is therefore checked again only when the screen is shown
    // again.
    LaunchedEffect(Unit) { vm.checkPermission() }

    // One model can show in two sections (videos and its folder); the key makes it one selection.
    val all = (state.videos + state.audios).distinctBy { it.key }
    // Follows the order of all, videos before audios, and not the order of tapping. A key whose
    // media is gone after a rescan is dropped here. For example, selecting audio b and then video
    // a gives [a, b].
    val selectedItems = all.filter { it.key in selected }

    // The list passed in is the one the row belongs to, so playback stays inside that section.
    // Tapping the third audio calls onPlay(state.audios, 2), and a row in an open folder hands
    // over that folder's items. In selection mode the same tap only toggles the key.
    val onItem: (List<MediaModel>, Int) -> Unit = { list, index ->
        val key = list[index].key
        if (selected.isNotEmpty()) {
            if (key in selected) selected.remove(key) else selected.add(key)
        } else {
            onPlay(list, index)
        }
    }
    // A long press only ever adds, so pressing a row that is already selected keeps it selected.
    // The first long press is what switches taps from playing to toggling.
    val onItemLong: (MediaModel) -> Unit = { if (it.key !in selected) selected.add(it.key) }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(if (selected.isEmpty()) "本地媒体" else "已选 ${selected.size} 项") },
                actions = {
                    if (selected.isEmpty()) {
                        // Outside selection mode the bar offers refresh, gated on the permission
                        // flag; in selection mode the two selection actions take its place.
                        IconButton(onClick = { vm.refresh() }, enabled = state.hasPermission) {
                            Icon(Icons.Default.Refresh, contentDescription = "刷新")
                        }
                    } else {
                        TextButton(onClick = { showPicker = true }) { Text("加入播放列表") }
                        // Clearing the keys is all it takes to leave selection mode, because the
                        // title, the checkboxes and the tap handling all depend on whether
                        // selected is empty.
                        TextButton(onClick = { selected.clear() }) { Text("取消") }
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
        ) {
            // The card asks for the media permissions, plus the notification one when
            // notificationPermission() is not null. listOfNotNull drops a null, so in that case
            // the request holds only the media permissions.
            if (!state.hasPermission) {
                item {
                    Card(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text("需要读取本机视频和音频的权限，才能列出媒体文件。")
                            Spacer(Modifier.size(12.dp))
                            Button(onClick = {
                                permissionLauncher.launch(
                                    vm.requiredMediaPermissions() + listOfNotNull(vm.notificationPermission())
                                )
                            }) { Text("授予权限") }
                        }
                    }
                }
            }
            // The progress row does not depend on the permission card or the lists, so during a
            // rescan it shows above whatever results are already listed.
            if (state.scanning) {
                item {
                    Column(modifier = Modifier.padding(16.dp)) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.size(6.dp))
                        Text("正在扫描…", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            // Recent playback is not gated on the permission, so it can show before any scan. Its
            // rows call onOpenHistory instead of onItem, so they ignore selection mode and can't
            // be selected. The "h:" prefix keeps their keys apart from media rows with the same
            // media key.
            if (recent.isNotEmpty()) {
                item { SectionHeader("最近播放") }
                itemsIndexed(recent, key = { _, h -> "h:" + h.mediaKey }) { _, h ->
                    MediaRow(
                        icon = Icons.Default.History,
                        title = h.title,
                        detail = "播放到 ${FormatUtil.formatDuration(h.positionMs)} / ${FormatUtil.formatDuration(h.durationMs)}",
                        modifier = Modifier.clickable { onOpenHistory(h) }
                    )
                }
            }

            // The empty note waits for both the permission and the end of a scan, so it does not
            // show before the first results could arrive.
            if (state.hasPermission && !state.scanning && all.isEmpty()) {
                item {
                    Text(
                        "没有找到本机视频或音频",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(16.dp)
                    )
                }
            }

            // The distinct prefixes matter because LazyColumn keys must be unique. A model that
            // appears both in videos and in an open folder gets a "v:" key and an "f:" key, so the
            // two rows don't clash.
            mediaSection("视频", "v:", state.videos, selected, onItem, onItemLong)
            mediaSection("音频", "a:", state.audios, selected, onItem, onItemLong)

            if (state.folders.isNotEmpty()) {
                item { SectionHeader("文件夹（${state.folders.size}）") }
                state.folders.forEach { group ->
                    val open = group.path in expanded
                    item(key = "f:" + group.path) {
                        MediaRow(
                            icon = Icons.Default.Folder,
                            title = group.displayName,
                            detail = "${group.items.size} 项",
                            modifier = Modifier.clickable {
                                if (open) expanded.remove(group.path) else expanded.add(group.path)
                            }
                        )
                    }
                    // An open folder's items follow its header, indented. Their key adds the
                    // folder path, and a tap plays from index within group.items.
                    if (open) {
                        itemsIndexed(group.items, key = { _, m -> "f:" + group.path + ":" + m.key }) { index, m ->
                            ItemRow(m, m.key in selected, selected.isNotEmpty(),
                                onClick = { onItem(group.items, index) }, onLongClick = { onItemLong(m) },
                                modifier = Modifier.padding(start = 24.dp))
                        }
                    }
                }
            }
        }
    }

    // 加入已有列表，或转去新建
    if (showPicker) {
        // Choosing a playlist adds selectedItems as it stood at the last composition, then clears
        // the selection and closes the picker.
        AlertDialog(
            onDismissRequest = { showPicker = false },
            title = { Text("加入播放列表") },
            text = {
                Column {
                    // With no playlists, only the note shows, and the confirm button for a new
                    // playlist is the way forward.
                    if (playlists.isEmpty()) Text("还没有播放列表")
                    playlists.forEach { p ->
                        TextButton(onClick = {
                            playlistVm.addToPlaylist(p.id, selectedItems)
                            selected.clear()
                            showPicker = false
                        }) { Text("${p.displayName}（${p.itemCount}）") }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showPicker = false
                    showNewName = true
                }) { Text("新建播放列表") }
            },
            dismissButton = { TextButton(onClick = { showPicker = false }) { Text("取消") } }
        )
    }

    // The selection is not cleared when the picker hands over to this dialog, so selectedItems
    // still holds the chosen media here. The name is trimmed before use, and dismissing the dialog
    // keeps the selection for another try.
    if (showNewName) {
        PlaylistNameDialog(
            title = "新建播放列表",
            initial = "",
            onConfirm = { name ->
                playlistVm.addToNewPlaylist(name.trim(), selectedItems)
                selected.clear()
                showNewName = false
            },
            onDismiss = { showNewName = false }
        )
    }
}

/** A titled section of items; a tap hands over this section's list. */
private fun LazyListScope.mediaSection(
    title: String,
    keyPrefix: String,
    items: List<MediaModel>,
    selected: List<String>,
    onItem: (List<MediaModel>, Int) -> Unit,
    onItemLong: (MediaModel) -> Unit,
) {
    // An empty list adds nothing, not even a header, so a section without media disappears.
    if (items.isEmpty()) return
    item { SectionHeader("$title（${items.size}）") }
    // Indices are positions in this section's list, which is why onItem gets the list together
    // with the index.
    itemsIndexed(items, key = { _, m -> keyPrefix + m.key }) { index, m ->
        ItemRow(m, m.key in selected, selected.isNotEmpty(),
            onClick = { onItem(items, index) }, onLongClick = { onItemLong(m) })
    }
}

@Composable
private fun SectionHeader(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp)
    )
}

/**
 * The checkbox appears on each row once selection starts and only shows the state. With
 * onCheckedChange null it takes no taps, so the row's combinedClickable handles them.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ItemRow(
    media: MediaModel,
    isSelected: Boolean,
    selecting: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Videos and audios differ only in the icon; the detail joins the formatted duration and size.
    MediaRow(
        icon = if (media.isVideo) AppIcons.movie else AppIcons.musicNote,
        title = media.title,
        detail = "${FormatUtil.formatDuration(media.durationMs)} · ${FormatUtil.formatSize(media.sizeBytes)}",
        modifier = modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick),
        trailing = if (selecting) ({ Checkbox(checked = isSelected, onCheckedChange = null) }) else null
    )
}

/**
 * The text column takes the remaining width through weight(1f), so the trailing checkbox keeps its
 * place at the end. Only the title is limited to one line.
 */
@Composable
private fun MediaRow(
    icon: ImageVector,
    title: String,
    detail: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Column(modifier = Modifier.weight(1f)) {
            Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            Text(
                detail,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        trailing?.invoke()
    }
}
