package com.nornenix.player.ui.playlist

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nornenix.player.model.MediaModel

/**
 * 播放列表页：列表一览（新建 / 导入文件夹），点开进入详情页。
 * 详情页要用的对话框和系统文件选择器都放在这里，详情页只回调。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistScreen(
    vm: PlaylistViewModel,
    onPlay: (List<MediaModel>, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val playlists by vm.playlists.collectAsState()
    val detail by vm.detail.collectAsState()
    val items by vm.detailItems.collectAsState()
    val importing by vm.importing.collectAsState()
    val importProgress by vm.importProgress.collectAsState()
    val importError by vm.importError.collectAsState()

    // 对话框与详情页的拖动 / 选中状态
    var showCreate by remember { mutableStateOf(false) }
    var showRename by remember { mutableStateOf(false) }
    var showSort by remember { mutableStateOf(false) }
    var draggingIndex by remember { mutableIntStateOf(-1) }
    var selectedIndex by remember { mutableIntStateOf(-1) }

    // 系统文件选择器；取消时返回 null / 空列表，什么也不做
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) vm.importFolder(uri, "")
    }
    val addFolderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) vm.addFolder(uri)
    }
    val addFilesLauncher = rememberLauncherForActivityResult(OpenDocumentMultipleContract()) { uris ->
        if (uris.isNotEmpty()) vm.addFiles(uris)
    }

    val playlist = detail
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(if (playlist == null) "播放列表" else "歌单详情") },
                navigationIcon = {
                    if (playlist != null) {
                        IconButton(onClick = { vm.closeDetail() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                        }
                    }
                },
                actions = {
                    if (playlist == null) {
                        TextButton(onClick = { showCreate = true }) { Text("新建") }
                        TextButton(onClick = { importLauncher.launch(null) }, enabled = !importing) { Text("导入文件夹") }
                    } else {
                        TextButton(
                            onClick = { vm.buildQueue()?.let { (queue, start) -> onPlay(queue, start) } },
                            enabled = items.isNotEmpty()
                        ) { Text("播放全部") }
                    }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            if (importing) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    Text("正在导入… 已找到 $importProgress 个文件")
                }
            }
            if (playlist == null) {
                if (playlists.isEmpty() && !importing) {
                    Text(
                        "还没有播放列表，点「新建」或「导入文件夹」",
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    items(playlists, key = { it.id }) { p ->
                        ListItem(
                            headlineContent = { Text(p.displayName) },
                            supportingContent = { Text("${p.itemCount} 项") },
                            modifier = Modifier.clickable { vm.openPlaylist(p.id) }
                        )
                        HorizontalDivider()
                    }
                }
            } else {
                BackHandler { vm.closeDetail() }
                PlaylistDetailScreen(
                    playlist = playlist,
                    items = items,
                    onAddFiles = { addFilesLauncher.launch(arrayOf("video/*", "audio/*")) },
                    onAddFolder = { addFolderLauncher.launch(null) },
                    onRename = { showRename = true },
                    onDelete = { vm.deletePlaylist(playlist.id) },
                    handleDragStart = { id -> draggingIndex = items.indexOfFirst { it.id == id } },
                    onMoveItem = { id, delta ->
                        // 拖动松手也走这里；±1 交换相邻条目，更远的整段挪动
                        val from = items.indexOfFirst { it.id == id }
                        draggingIndex = -1
                        if (delta == 1 || delta == -1) vm.moveItem(id, delta)
                        else if (delta != 0 && from >= 0) vm.reorder(from, from + delta)
                    },
                    onRemoveItem = { id, index ->
                        vm.removeItem(id)
                        // 选中行跟着移除后的新下标走
                        selectedIndex = when {
                            index == selectedIndex -> -1
                            index < selectedIndex -> selectedIndex - 1
                            else -> selectedIndex
                        }
                    },
                    onPlayItem = { _, index ->
                        selectedIndex = index
                        vm.buildQueue()?.let { (queue, _) -> onPlay(queue, index) }
                    },
                    onEdit = { showRename = true },
                    onSort = { showSort = true },
                    selectedIndex = selectedIndex,
                    draggingIndex = draggingIndex
                )
            }
        }
    }

    if (showCreate) {
        PlaylistNameDialog(
            title = "新建播放列表",
            initial = "",
            onConfirm = { name ->
                showCreate = false
                vm.createEmptyPlaylist(name.trim())
            },
            onDismiss = { showCreate = false }
        )
    }
    if (showRename && playlist != null) {
        PlaylistNameDialog(
            title = "编辑信息",
            initial = playlist.name,
            onConfirm = { name ->
                showRename = false
                vm.renamePlaylist(playlist.id, name.trim())
            },
            onDismiss = { showRename = false }
        )
    }
    if (showSort) {
        PlaylistSortDialog(
            onConfirm = { criteria, ascending ->
                showSort = false
                vm.sortPlaylist(criteria, ascending)
            },
            onDismiss = { showSort = false }
        )
    }
    importError?.let { message ->
        AlertDialog(
            onDismissRequest = { vm.clearImportError() },
            title = { Text("导入失败") },
            text = { Text(message) },
            confirmButton = { TextButton(onClick = { vm.clearImportError() }) { Text("确定") } }
        )
    }
}

/** 输入歌单名的对话框；名字留空交给 view model 决定默认名。 */
@Composable
internal fun PlaylistNameDialog(
    title: String,
    initial: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var name by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("名称") },
                singleLine = true
            )
        },
        confirmButton = { TextButton(onClick = { onConfirm(name) }) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/** 文件排序：选排序依据和方向。 */
@Composable
private fun PlaylistSortDialog(
    onConfirm: (SortCriteria, Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    var criteria by remember { mutableStateOf(SortCriteria.TITLE) }
    var ascending by remember { mutableStateOf(true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("文件排序") },
        text = {
            Column {
                SortCriteria.entries.forEach { c ->
                    SortOption(
                        label = when (c) {
                            SortCriteria.TITLE -> "标题"
                            SortCriteria.DURATION -> "时长"
                            SortCriteria.SIZE -> "大小"
                        },
                        selected = criteria == c,
                        onSelect = { criteria = c }
                    )
                }
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                SortOption("升序", ascending) { ascending = true }
                SortOption("降序", !ascending) { ascending = false }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(criteria, ascending) }) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

@Composable
private fun SortOption(label: String, selected: Boolean, onSelect: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().selectable(selected = selected, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(label, modifier = Modifier.padding(start = 8.dp))
    }
}
