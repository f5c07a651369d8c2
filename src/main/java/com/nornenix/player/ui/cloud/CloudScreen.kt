/*
 * Renders the cloud screen from CloudViewModel's flows: the saved WebDAV servers and the
 * favourites, or, while a server is open, its directory browser. Every user action goes back as a
 * view-model call; playback leaves through onPlay and playlist additions through playlistVm. The
 * screen keeps only its dialogs' state and the last connection-test message per server.
 */
package com.nornenix.player.ui.cloud

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.nornenix.player.data.cloud.WebDavItem
import com.nornenix.player.data.cloud.WebDavUrl
import com.nornenix.player.data.db.entities.FavoriteEntity
import com.nornenix.player.model.MediaModel
import com.nornenix.player.model.RemoteSource
import com.nornenix.player.ui.icons.AppIcons
import com.nornenix.player.ui.playlist.PlaylistViewModel
import com.nornenix.player.util.FormatUtil
import com.nornenix.player.util.MediaKindUtil
import kotlinx.coroutines.launch

/**
 * 网盘页：WebDAV 服务器列表、收藏目录，打开服务器后浏览目录并播放。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CloudScreen(
    vm: CloudViewModel,
    playlistVm: PlaylistViewModel,
    onPlay: (List<MediaModel>, Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // servers and favorites are collected even while browsing: openFavorite and toggleFavorite
    // read their current values, which stay empty without a collector.
    val servers by vm.servers.collectAsState()
    val favorites by vm.favorites.collectAsState()
    // A null value shows the server list. A non-null value carries the open server, path, entries,
    // loading flag and error, and switches the whole screen to the directory browser.
    val browsing by vm.browsing.collectAsState()
    // Playlists are collected here rather than inside the dialog, so the list is already current
    // when the add-to-playlist dialog opens.
    val playlists by playlistVm.playlists.collectAsState()
    // This scope belongs to the composition. If the screen leaves it during a connection test, the
    // test coroutine is cancelled and its result is never shown.
    val scope = rememberCoroutineScope()

    // The server being added (id 0) or edited; null while the dialog is closed.
    var editing by remember { mutableStateOf<RemoteSource?>(null) }
    // The media file waiting for a playlist choice.
    var pendingAdd by remember { mutableStateOf<MediaModel?>(null) }
    // 每个服务器最近一次测试连接的结果
    val testMessages = remember { mutableStateMapOf<Long, String>() }

    // Copying the delegated value into a plain local lets Kotlin smart-cast it to non-null in the
    // branch below, which a delegated property does not allow. It also gives both branches one
    // consistent snapshot.
    val state = browsing
    // 浏览中：系统返回键回到上一级，根目录时关闭浏览
    BackHandler(enabled = state != null) { vm.goUp() }

    // The browser and the server list replace each other. The two dialogs at the end sit outside
    // this if, so they can appear over either one.
    if (state != null) {
        Scaffold(
            modifier = modifier,
            topBar = {
                TopAppBar(
                    title = { Text(state.source.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    navigationIcon = {
                        IconButton(onClick = { vm.goUp() }) {
                            // This calls the same goUp as the system back key, so the arrow and
                            // back behave alike at every depth.
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "上一级")
                        }
                    },
                    actions = {
                        IconButton(onClick = { vm.refresh() }) {
                            // Refresh only calls the view model. Any change on screen comes back
                            // through the browsing flow this screen collects.
                            Icon(Icons.Filled.Refresh, contentDescription = "刷新")
                        }
                    }
                )
            }
        ) { padding ->
            Column(modifier = Modifier.padding(padding).fillMaxSize()) {
                // The path line passes state.path through WebDavUrl.decode for display only; the
                // value itself stays as the view model holds it.
                Text(
                    text = WebDavUrl.decode(state.path),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                )
                // The progress bar and error card sit above the list, and the entries render
                // whatever the loading or error state is. The previous listing therefore stays
                // visible until the view model replaces it.
                if (state.loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                state.error?.let { ErrorCard(it) }
                // 条目已由仓库排好序：文件夹在前
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Rows are keyed by href, so hrefs must be unique within one listing;
                    // LazyColumn rejects a repeated key with an exception.
                    items(state.entries, key = { it.href }) { item ->
                        val favorited = item.isDirectory && favorites.any {
                            it.mediaKey == FavoriteEntity.keyOf(state.source.id, item.href)
                        }
                        EntryRow(
                            item = item,
                            favorited = favorited,
                            onClick = {
                                if (item.isDirectory) {
                                    // Opening a directory is left to the view model; the new
                                    // listing reaches this screen only through browsing.
                                    vm.openDirectory(item)
                                } else {
                                    // 非媒体文件不可播，点击无反应
                                    vm.buildPlayQueue(item)?.let { (list, index) -> onPlay(list, index) }
                                }
                            },
                            onToggleFavorite = { vm.toggleFavorite(item) },
                            onAddToPlaylist = { pendingAdd = vm.singleModel(item) }
                        )
                        HorizontalDivider()
                    }
                }
            }
        }
    } else {
        // The server list also holds the add button. That button sets editing to a blank
        // RemoteSource, which opens ServerDialog below.
        Scaffold(
            modifier = modifier,
            topBar = {
                TopAppBar(
                    title = { Text("网盘") },
                    actions = {
                        IconButton(onClick = { editing = RemoteSource(name = "", baseUrl = "") }) {
                            Icon(Icons.Filled.Add, contentDescription = "添加服务器")
                        }
                    }
                )
            }
        ) { padding ->
            LazyColumn(
                modifier = Modifier.padding(padding).fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Headers and hints are lazy items of their own, so the servers and favourites
                // sections scroll together as one list. Each hint is added only when its list is
                // empty.
                item { SectionTitle("服务器") }
                if (servers.isEmpty()) {
                    item { Hint("还没有服务器，点右上角 + 添加 WebDAV 服务器") }
                }
                // Server keys carry an s prefix and favourite keys an f prefix because both
                // sections share this LazyColumn and a server id may equal a favourite id; e.g. id
                // 3 gives the keys s3 and f3.
                items(servers, key = { "s${it.id}" }) { server ->
                    ServerCard(
                        server = server,
                        testMessage = testMessages[server.id],
                        onOpen = { vm.openServer(server) },
                        onTest = {
                            testMessages[server.id] = "正在连接…"
                            scope.launch {
                                // testConnection suspends until the check ends and returns a
                                // Result. Each tap launches a new coroutine, so when tests
                                // overlap, the one that finishes last sets the message.
                                val result = vm.testConnection(server)
                                // A failure shows the exception's message; a null or blank message
                                // falls back to the generic failure text.
                                testMessages[server.id] = if (result.isSuccess) {
                                    "连接成功"
                                } else {
                                    result.exceptionOrNull()?.message.orEmpty().ifBlank { "连接失败" }
                                }
                            }
                        },
                        onEdit = { editing = server },
                        onDelete = {
                            testMessages.remove(server.id)
                            vm.deleteServer(server)
                        }
                    )
                }
                item { SectionTitle("收藏") }
                if (favorites.isEmpty()) {
                    item { Hint("浏览时点文件夹旁的星标即可收藏") }
                }
                items(favorites, key = { "f${it.id}" }) { favorite ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { vm.openFavorite(favorite) }
                            .padding(start = 16.dp, end = 4.dp)
                    ) {
                        Icon(Icons.Filled.Folder, contentDescription = null)
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(favorite.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // The subtitle joins the owning server's name and the decoded path
                            // with a dot. listOfNotNull drops the name when no listed server has
                            // the favourite's sourceId; e.g. a path of /music then leaves just
                            // /music.
                            Text(
                                text = listOfNotNull(
                                    servers.firstOrNull { it.id == favorite.sourceId }?.name,
                                    WebDavUrl.decode(favorite.path)
                                ).joinToString(" · "),
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // Removing here calls removeFavorite directly, while the star inside the
                        // browser calls toggleFavorite.
                        IconButton(onClick = { vm.removeFavorite(favorite) }) {
                            Icon(Icons.Filled.Star, contentDescription = "取消收藏")
                        }
                    }
                }
            }
        }
    }

    // Saving hands the edited copy to the view model and clears the test message stored under its
    // id, since the address or credentials may now differ. It then closes the dialog by setting
    // editing to null.
    editing?.let { source ->
        ServerDialog(
            source = source,
            onDismiss = { editing = null },
            onSave = {
                vm.saveServer(it)
                testMessages.remove(it.id)
                editing = null
            }
        )
    }

    // The playlist picker opens whenever pendingAdd is set. Choosing a playlist, pressing cancel
    // or dismissing the dialog all clear it.
    pendingAdd?.let { model ->
        AlertDialog(
            onDismissRequest = { pendingAdd = null },
            title = { Text("加入播放列表") },
            text = {
                if (playlists.isEmpty()) {
                    // With no playlists, the dialog only explains this and offers cancel.
                    Text("还没有播放列表，请先在「播放列表」页新建")
                } else {
                    LazyColumn {
                        items(playlists, key = { it.id }) { playlist ->
                            Text(
                                text = "${playlist.name}（${playlist.itemCount}）",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Each pick adds the single model as a one-item list and
                                        // closes the dialog at once, without waiting for the add
                                        // to finish.
                                        playlistVm.addToPlaylist(playlist.id, listOf(model))
                                        pendingAdd = null
                                    }
                                    .padding(vertical = 12.dp)
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { pendingAdd = null }) { Text("取消") }
            }
        )
    }
}

/**
 * Uses the primary colour with top padding to separate the server and favourite sections.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 16.dp, top = 12.dp)
    )
}

/**
 * Hint text shares the 16dp horizontal inset used by the cards and rows.
 */
@Composable
private fun Hint(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(horizontal = 16.dp)
    )
}

/**
 * Shows the browser's error in an error-coloured card. The text has no line limit, so a long
 * message grows the card.
 */
@Composable
private fun ErrorCard(message: String) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
    ) {
        Text(
            text = message,
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(12.dp)
        )
    }
}

/** 服务器卡片：点击打开；测试连接、编辑、删除。 */
@Composable
private fun ServerCard(
    server: RemoteSource,
    testMessage: String?,
    onOpen: () -> Unit,
    onTest: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    // The whole card opens the server. The buttons inside handle their own clicks, so testing,
    // editing or deleting does not also open it.
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).clickable(onClick = onOpen)) {
        Column(modifier = Modifier.padding(start = 14.dp, top = 12.dp, end = 8.dp, bottom = 4.dp)) {
            Text(server.name, style = MaterialTheme.typography.titleMedium)
            Text(server.baseUrl, style = MaterialTheme.typography.bodySmall)
            // Without a test message there is no extra line; one appears once a test sets it.
            testMessage?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
            }
            Row {
                TextButton(onClick = onTest) { Text("测试连接") }
                TextButton(onClick = onEdit) { Text("编辑") }
                TextButton(onClick = onDelete) { Text("删除") }
            }
        }
    }
}

/** 目录中的一项：文件夹带收藏星标，媒体文件可加入播放列表。 */
@Composable
private fun EntryRow(
    item: WebDavItem,
    favorited: Boolean,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
    onAddToPlaylist: () -> Unit
) {
    // kind is null for directories and, for files, whenever kindOf returns null. A file with a
    // null kind gets the generic document icon and no playlist button.
    val kind = if (item.isDirectory) null else MediaKindUtil.kindOf(item.name)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp)
    ) {
        Icon(
            imageVector = when {
                item.isDirectory -> Icons.Filled.Folder
                kind == MediaModel.MediaType.VIDEO -> AppIcons.movie
                kind == MediaModel.MediaType.AUDIO -> AppIcons.musicNote
                else -> Icons.Filled.Description
            },
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f).padding(vertical = 8.dp)) {
            Text(item.name, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Size is shown only for files; directories show just their name.
            if (!item.isDirectory) {
                Text(FormatUtil.formatSize(item.sizeBytes), style = MaterialTheme.typography.bodySmall)
            }
        }
        // The trailing slot holds the favourite star for directories, the add-to-playlist button
        // for media files, and nothing for other files.
        if (item.isDirectory) {
            IconButton(onClick = onToggleFavorite) {
                Icon(
                    imageVector = if (favorited) Icons.Filled.Star else Icons.Outlined.StarBorder,
                    contentDescription = if (favorited) "取消收藏" else "收藏"
                )
            }
        } else if (kind != null) {
            IconButton(onClick = onAddToPlaylist) {
                Icon(Icons.AutoMirrored.Filled.PlaylistAdd, contentDescription = "加入播放列表")
            }
        }
    }
}

/** 添加 / 编辑服务器：名称、地址、用户名、密码。 */
@Composable
private fun ServerDialog(
    source: RemoteSource,
    onDismiss: () -> Unit,
    onSave: (RemoteSource) -> Unit
) {
    // remember has no key, so the fields copy source only when the dialog enters composition. The
    // dialog leaves composition when editing goes null, so each opening starts from the source
    // passed in.
    var name by remember { mutableStateOf(source.name) }
    var baseUrl by remember { mutableStateOf(source.baseUrl) }
    var username by remember { mutableStateOf(source.username) }
    var password by remember { mutableStateOf(source.password) }
    // Saving sends a copy of source, so the id and any other fields pass through unchanged. Name
    // and address are trimmed, while username and password are kept exactly as typed. No field is
    // checked, so empty values are saved as they are.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (source.id == 0L) "添加服务器" else "编辑服务器") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("名称") }, singleLine = true)
                // The address field uses the URI keyboard. The placeholder is sample text only and
                // is not saved when the field is left empty.
                OutlinedTextField(
                    value = baseUrl,
                    onValueChange = { baseUrl = it },
                    label = { Text("地址") },
                    placeholder = { Text("http://nas.local:8080/dav/") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri)
                )
                OutlinedTextField(value = username, onValueChange = { username = it }, label = { Text("用户名") }, singleLine = true)
                // Password characters are masked on screen only; the value in state and in the
                // saved copy is the plain text typed.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("密码") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onSave(
                    source.copy(
                        name = name.trim(),
                        baseUrl = baseUrl.trim(),
                        username = username,
                        password = password
                    )
                )
            }) { Text("保存") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        }
    )
}
