/*
 * Keeps playlists and their items in Room and exposes them to the UI as StateFlows. The overview
 * list joins the playlist table with per-playlist item counts folded from a full observation of
 * the item table, and detailItems follows whatever id sits in _selectedId. _detail is not observed
 * from the database; it is set by hand after create, rename, open, import or delete. Item edits
 * act on the selected id, so openPlaylist, createEmptyPlaylist or a successful importFolder must
 * set it first. Most writes end by refreshing updatedAt through bumpUpdated.
 */
package com.nornenix.player.ui.playlist

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nornenix.player.data.db.AppDatabase
import com.nornenix.player.data.db.entities.PlaylistEntity
import com.nornenix.player.data.db.entities.PlaylistItemEntity
import com.nornenix.player.data.local.FolderScanner
import com.nornenix.player.model.MediaModel
import com.nornenix.player.model.Playlist
import com.nornenix.player.model.PlaylistItem
import com.nornenix.player.model.toMediaModel
import com.nornenix.player.model.toModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * 播放列表管理的数据模型：通过 Room 增删改查播放列表及其条目，
 * 支持从 SAF 选中的文件夹导入，结果通过 StateFlow 暴露给 UI。
 */
class PlaylistViewModel(
    private val appContext: Context,
    internal val database: AppDatabase
) : ViewModel() {

    // ======= 列表 =======
    val playlists: StateFlow<List<Playlist>> =
        combine(
            database.playlistDao().observeAll(),
            // 把 playlist_items 全表观察折叠为 map<playlistId,count>
            database.playlistItemDao().observeAll().map { items -> items.groupingBy { it.playlistId }.eachCount() }
        ) { playlists, counts ->
            playlists.map { it.toModel(counts[it.id] ?: 0) }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // ======= 导入状态 =======
    private val _importing = MutableStateFlow(false)
    /**
     * Set to true when importFolder starts, and set back to false on every exit from its
     * coroutine: an empty scan, success or a thrown error.
     */
    val importing: StateFlow<Boolean> = _importing.asStateFlow()

    /**
     * Reset to 0 at each importFolder start; addFolder never updates it.
     */
    private val _importProgress = MutableStateFlow(0) // 已扫描项数
    val importProgress: StateFlow<Int> = _importProgress.asStateFlow()

    /**
     * Both importFolder and addFolder write this message, and it stays until clearImportError or
     * the next importFolder clears it.
     */
    private val _importError = MutableStateFlow<String?>(null)
    val importError: StateFlow<String?> = _importError.asStateFlow()

    // ======= 详情页 =======
    private val _selectedId = MutableStateFlow<Long?>(null)
    /**
     * Each new value cancels the previous item observation inside transformLatest below.
     */
    val selectedId: StateFlow<Long?> = _selectedId.asStateFlow()

    /** 当前打开的列表信息。 */
    private val _detail = MutableStateFlow<Playlist?>(null)
    /**
     * The item count here is a snapshot taken when the value was set, such as toModel(0) after a
     * create, so later item additions do not change it.
     */
    val detail: StateFlow<Playlist?> = _detail.asStateFlow()

    /** 当前选中列表的条目。未选中时为空。 */
    val detailItems: StateFlow<List<PlaylistItem>> =
        _selectedId.transformLatest { id ->
            if (id == null) emit(emptyList()) else
                emitAll(
                    database.playlistItemDao().observeByPlaylist(id)
                        .map { rows -> rows.map { it.toModel() } }
                )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // ---------------- 列表级操作 ----------------

    /** 创建空列表（名字为空时用默认名），并打开该列表。 */
    fun createEmptyPlaylist(name: String) {
        viewModelScope.launch {
            val dao = database.playlistDao()
            // An empty name falls back to the default title, and the new row id becomes the
            // selection, so detailItems starts observing the new playlist at once.
            val newId = dao.insert(PlaylistEntity(name = name.ifEmpty { "我的播放列表" }))
            _selectedId.value = newId
            _detail.value = dao.getById(newId)?.toModel(0)
        }
    }

    /** 重命名 */
    fun renamePlaylist(id: Long, newName: String) {
        viewModelScope.launch {
            val dao = database.playlistDao()
            val entity = dao.getById(id) ?: return@launch
            val updated = entity.copy(name = newName, updatedAt = System.currentTimeMillis())
            dao.update(updated)
            // The detail model is rebuilt only when the renamed playlist is the open one, and the
            // item count is read again because _detail holds only a snapshot.
            if (_selectedId.value == id) {
                _detail.value = entity.copy(name = newName, updatedAt = System.currentTimeMillis())
                    .toModel(database.playlistItemDao().count(id))
            }
        }
    }

    /**
     * If the deleted playlist was open, the selection is cleared and detailItems drops to an empty
     * list.
     */
    fun deletePlaylist(id: Long) {
        viewModelScope.launch {
            database.playlistDao().deleteById(id)
            if (_selectedId.value == id) {
                _selectedId.value = null
                _detail.value = null
            }
        }
    }

    /** 进入详情页。 */
    fun openPlaylist(id: Long) {
        // The selection is set synchronously, so detailItems switches at once, while _detail is
        // filled only after the database read.
        _selectedId.value = id
        viewModelScope.launch {
            val playlist = database.playlistDao().getById(id)
            // When the row is missing, _selectedId stays set but _detail is null, so buildQueue
            // returns null.
            if (playlist == null) {
                _detail.value = null
                return@launch
            }
            val count = database.playlistItemDao().count(id)
            _detail.value = playlist.toModel(count)
        }
    }

    /**
     * Clearing the selection makes transformLatest emit an empty item list.
     */
    fun closeDetail() {
        _selectedId.value = null
        _detail.value = null
    }

    // ---------------- 导入操作 ----------------

    /** 扫描 SAF 选中的文件夹，并把其中的音视频导入为新列表。 */
    fun importFolder(treeUri: Uri, defaultName: String) {
        _importing.value = true
        _importProgress.value = 0
        _importError.value = null
        // This runs on the calling thread, before the coroutine starts and outside the try block
        // below.
        FolderScanner.persistPermission(appContext, treeUri)
        viewModelScope.launch {
            try {
                // The progress value is whatever index scanTree passes to its callback.
                val files = FolderScanner.scanTree(appContext, treeUri, onProgress = { idx -> _importProgress.value = idx })
                if (files.isEmpty()) {
                    _importing.value = false
                    _importError.value = "该文件夹下没有找到可播放的音视频文件"
                    return@launch
                }
                // A blank defaultName takes the tree's display name. The display name is also
                // always stored as folderName, and the tree URI string as sourceUri.
                val name = defaultName.ifEmpty { FolderScanner.treeDisplayName(treeUri) }
                val rootUri = treeUri.toString()
                val dao = database.playlistDao()
                val playlistId = dao.insert(
                    PlaylistEntity(
                        name = name,
                        sourceUri = rootUri,
                        folderName = FolderScanner.treeDisplayName(treeUri)
                    )
                )
                // Items get positions 0 to n-1 in scan order. A MIME type starting with "audio/"
                // is stored as AUDIO and anything else as VIDEO, so "audio/flac" gives AUDIO and
                // "video/mp4" gives VIDEO.
                database.playlistItemDao().insertAll(
                    files.mapIndexed { idx, f ->
                        PlaylistItemEntity(
                            playlistId = playlistId,
                            position = idx,
                            title = f.name,
                            uri = f.uri.toString(),
                            mimeType = f.mimeType,
                            mediaType = if (f.mimeType.startsWith("audio/")) "AUDIO" else "VIDEO",
                            sizeBytes = f.sizeBytes
                        )
                    }
                )
                _importing.value = false
                _selectedId.value = playlistId
                // files.size serves as the count because the new playlist holds only the items
                // just inserted.
                _detail.value = dao.getById(playlistId)?.toModel(files.size)
            } catch (e: Throwable) {
                // Any failure in scanning or inserting ends up here. The message falls back to the
                // exception's class name when the exception has no message.
                _importing.value = false
                _importError.value = "导入失败：${e.message ?: e.javaClass.simpleName}"
            }
        }
    }

    /** 向当前列表追加所选文件，读不到信息的文件跳过。 */
    fun addFiles(uris: List<Uri>) {
        // Nothing happens when no playlist is selected. The id is captured now, so a later change
        // of selection does not redirect this insert.
        val playlistId = _selectedId.value ?: return
        viewModelScope.launch {
            val dao = database.playlistItemDao()
            // New items go after the current highest position. For example, a maximum of 4 gives
            // positions 5, 6 and 7 to three URIs.
            val startPos = dao.maxPosition(playlistId) + 1
            val entities = uris.mapIndexedNotNull { idx, uri ->
                val meta = FolderScanner.readDocumentMeta(appContext, uri) ?: return@mapIndexedNotNull null
                // Unreadable URIs were dropped by the null above. Positions still use each URI's
                // index in the input list, and permission is persisted only for readable URIs.
                FolderScanner.persistPermission(appContext, uri)
                PlaylistItemEntity(
                    playlistId = playlistId,
                    position = startPos + idx,
                    title = meta.name,
                    uri = meta.uri.toString(),
                    mimeType = meta.mimeType,
                    mediaType = if (meta.mimeType.startsWith("audio/")) "AUDIO" else "VIDEO",
                    sizeBytes = meta.sizeBytes
                )
            }
            // If every URI was skipped, nothing is inserted and updatedAt is not bumped.
            if (entities.isEmpty()) return@launch
            dao.insertAll(entities)
            bumpUpdated(playlistId)
        }
    }

    /** 扫描一个文件夹 URI，并把结果追加到当前列表。 */
    fun addFolder(treeUri: Uri) {
        val playlistId = _selectedId.value ?: return
        FolderScanner.persistPermission(appContext, treeUri)
        viewModelScope.launch {
            try {
                // Unlike importFolder, no progress callback is passed and the importing flag stays
                // untouched.
                val files = FolderScanner.scanTree(appContext, treeUri)
                if (files.isEmpty()) return@launch
                val dao = database.playlistItemDao()
                // Positions continue after the current maximum, in scan order.
                val startPos = dao.maxPosition(playlistId) + 1
                database.playlistItemDao().insertAll(
                    files.mapIndexed { idx, f ->
                        PlaylistItemEntity(
                            playlistId = playlistId,
                            position = startPos + idx,
                            title = f.name,
                            uri = f.uri.toString(),
                            mimeType = f.mimeType,
                            mediaType = if (f.mimeType.startsWith("audio/")) "AUDIO" else "VIDEO",
                            sizeBytes = f.sizeBytes
                        )
                    }
                )
                bumpUpdated(playlistId)
            } catch (e: Throwable) {
                // Errors share importError with importFolder.
                _importError.value = "导入失败：${e.message ?: e.javaClass.simpleName}"
            }
        }
    }

    /** 删除条目，并把剩余条目的 position 重新整理为连续序号。 */
    fun removeItem(itemId: Long) {
        val playlistId = _selectedId.value ?: return
        viewModelScope.launch {
            database.playlistItemDao().deleteById(itemId)
            // 整理 positions
            val remaining = database.playlistItemDao().getByPlaylist(playlistId)
            // The remaining rows are renumbered 0 to n-1 in the order getByPlaylist returns,
            // writing only rows whose position changed. For example, 0,1,2,3 with 1 removed leaves
            // 0,2,3, so two rows are rewritten to 1 and 2.
            remaining.forEachIndexed { idx, e ->
                if (e.position != idx) {
                    database.playlistItemDao().update(e.copy(position = idx))
                }
            }
            bumpUpdated(playlistId)
        }
    }

    /** 多选 → 加入已有列表。 */
    fun addToPlaylist(playlistId: Long, items: List<MediaModel>) {
        // This targets the given playlist id rather than the selection, so it works without an
        // open detail page.
        if (items.isEmpty()) return
        viewModelScope.launch {
            val dao = database.playlistItemDao()
            val startPos = dao.maxPosition(playlistId) + 1
            dao.insertAll(
                items.mapIndexed { idx, m ->
                    PlaylistItemEntity(
                        playlistId = playlistId,
                        position = startPos + idx,
                        title = m.title,
                        uri = m.uri,
                        mimeType = if (m.isVideo) "video/*" else "audio/*",
                        mediaType = if (m.isVideo) "VIDEO" else "AUDIO",
                        durationMs = m.durationMs,
                        sizeBytes = m.sizeBytes
                    )
                }
            )
            bumpUpdated(playlistId)
        }
    }

    /** 多选 → 新建列表。 */
    fun addToNewPlaylist(name: String, items: List<MediaModel>) {
        if (items.isEmpty()) return
        viewModelScope.launch {
            // Unlike createEmptyPlaylist, this does not select or open the new playlist.
            val newId = database.playlistDao().insert(PlaylistEntity(name = name.ifEmpty { "我的播放列表" }))
            database.playlistItemDao().insertAll(
                items.mapIndexed { idx, m ->
                    PlaylistItemEntity(
                        playlistId = newId,
                        position = idx,
                        title = m.title,
                        uri = m.uri,
                        mimeType = if (m.isVideo) "video/*" else "audio/*",
                        mediaType = if (m.isVideo) "VIDEO" else "AUDIO",
                        durationMs = m.durationMs,
                        sizeBytes = m.sizeBytes
                    )
                }
            )
            bumpUpdated(newId)
        }
    }

    /** 上移 / 下移某条目：与相邻条目交换 position。 */
    fun moveItem(id: Long, direction: Int) {
        val playlistId = _selectedId.value ?: return
        viewModelScope.launch {
            val dao = database.playlistItemDao()
            val all = dao.getByPlaylist(playlistId)
            val target = all.indexOfFirst { it.id == id }
            // The neighbour is chosen by list index, with -1 meaning the row above and +1 the row
            // below.
            val swapIdx = target + direction
            // An unknown id, or a move past either end, does nothing.
            if (target < 0 || swapIdx < 0 || swapIdx >= all.size) return@launch
            val a = all[target]
            val b = all[swapIdx]
            // The two rows trade their stored position values, so any gaps in the numbering are
            // kept.
            dao.update(a.copy(position = b.position))
            dao.update(b.copy(position = a.position))
            bumpUpdated(playlistId)
        }
    }

    /** 把条目从 [fromIndex] 移到 [toIndex]，只用 `setPosition` 写回 position 有变化的条目。 */
    fun reorder(fromIndex: Int, toIndex: Int) {
        val playlistId = _selectedId.value ?: return
        viewModelScope.launch {
            val dao = database.playlistItemDao()
            val all = dao.getByPlaylist(playlistId)
            if (fromIndex !in all.indices || toIndex !in all.indices || fromIndex == toIndex) return@launch
            val reordered = all.toMutableList().apply {
                // Remove-then-insert shifts the rows in between. For example, [A,B,C] with from 0
                // and to 2 gives [B,C,A], and only rows whose position differs from their new
                // index are written.
                add(toIndex, removeAt(fromIndex))
            }
            reordered.forEachIndexed { idx, e ->
                if (e.position != idx) dao.setPosition(e.id, idx)
            }
            bumpUpdated(playlistId)
        }
    }

    /** 「一键排序」。按 [criteria] 对当前歌单所有条目重新 set position。 */
    fun sortPlaylist(criteria: SortCriteria, ascending: Boolean) {
        val playlistId = _selectedId.value ?: return
        viewModelScope.launch {
            val dao = database.playlistItemDao()
            val all = dao.getByPlaylist(playlistId)
            if (all.isEmpty()) return@launch

            // Only ids come back, so each id is looked up in all to compare its old position.
            val sorted = sortPlaylistItems(all, criteria, ascending)

            // Each item ends with a position equal to its rank in the sorted order; rows already
            // in place are not written.
            sorted.forEachIndexed { idx, id ->
                val e = all.first { it.id == id }
                if (e.position != idx) dao.setPosition(id, idx)
            }
            bumpUpdated(playlistId)
        }
    }

    /** 构造一个从第一条开始的播放队列。 */
    fun buildQueue(): Pair<List<MediaModel>, Int>? {
        // Both the detail model and a non-empty item list are needed, and both depend on the
        // current selection.
        val playlist = _detail.value ?: return null
        val items = detailItems.value
        if (items.isEmpty()) return null
        // Every item is tagged with the playlist's display name, and playback always starts at
        // index 0.
        val queue = items.map { it.toMediaModel(playlist.displayName) }
        return queue to 0
    }

    fun clearImportError() { _importError.value = null }

    /**
     * Launches its own coroutine, so callers do not wait for the timestamp write. A missing
     * playlist row is skipped.
     */
    private fun bumpUpdated(playlistId: Long) {
        viewModelScope.launch {
            val dao = database.playlistDao()
            val current = dao.getById(playlistId) ?: return@launch
            dao.update(current.copy(updatedAt = System.currentTimeMillis()))
        }
    }
}

/** 带下标的 mapNotNull：丢弃 transform 返回的 null。 */
private fun <T, R> List<T>.mapNotNullIndexed(transform: (Int, T) -> R?): List<R> {
    // Keeps input order and skips null results; capacity is the input size because there can be no
    // more results than inputs.
    val out = ArrayList<R>(size)
    forEachIndexed { i, item -> transform(i, item)?.let { out.add(it) } }
    return out
}

/** 以 index 为原点上下移动：direction 为 -1 上移 / +1 下移。返回新的 ID 列表。 */
fun reorderSwap(ids: List<Long>, index: Int, direction: Int): List<Long> {
    // For example, ids [1,2,3] with index 2 and direction -1 become [1,3,2].
    val swap = index + direction
    // A negative index or a neighbour out of range returns the input list unchanged.
    if (index < 0 || swap !in ids.indices) return ids
    return ids.toMutableList().also {
        val tmp = it[index]; it[index] = it[swap]; it[swap] = tmp
    }
}

/** 拖拽移动：把 from 位置移到 to 位置。 */
fun reorderByIndex(ids: List<Long>, from: Int, to: Int): List<Long> {
    // For example, [1,2,3] with from 2 and to 0 gives [3,1,2]; invalid or equal indices return the
    // input list itself.
    if (from !in ids.indices || to !in ids.indices || from == to) return ids
    return ids.toMutableList().also { val m = it.removeAt(from); it.add(to, m) }
}

/** 按标准排序，返回排序后的 ID 列表。 */
fun sortPlaylistItems(
    items: List<PlaylistItemEntity>,
    criteria: SortCriteria,
    ascending: Boolean,
): List<Long> {
    // Title order ignores case through lowercase(), and sortedBy is stable, so equal keys keep
    // their input order.
    val sorted = when (criteria) {
        SortCriteria.TITLE -> items.sortedBy { it.title.lowercase() }
        SortCriteria.DURATION -> items.sortedBy { it.durationMs }
        SortCriteria.SIZE -> items.sortedBy { it.sizeBytes }
    }
    // Descending order is the ascending result reversed, so ties also come out reversed. For
    // example, durations 300, 100, 300 for ids 1, 2, 3 give [2,1,3] ascending and [3,1,2]
    // descending.
    return if (ascending) sorted.map { it.id } else sorted.reversed().map { it.id }
}
