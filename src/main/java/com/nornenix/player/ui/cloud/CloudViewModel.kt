/*
 * Backs the cloud screen, exposing saved WebDAV servers and favorites as StateFlows read from the
 * database, plus one mutable browsing state for the directory on screen. The navigation methods
 * (openServer, openFavorite, openDirectory, goUp, refresh) each publish a new BrowsingState with
 * loading set and then call loadCurrent. loadCurrent fetches that directory's listing and writes
 * it back only if the state is still the one it started from. Saving or deleting a server touches
 * both the database and the credential store. The playback helpers turn the current listing's
 * media files into MediaModel items.
 */
package com.nornenix.player.ui.cloud

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nornenix.player.data.cloud.WebDavAuthStore
import com.nornenix.player.data.cloud.WebDavItem
import com.nornenix.player.data.cloud.WebDavRepository
import com.nornenix.player.data.cloud.WebDavUrl
import com.nornenix.player.data.db.AppDatabase
import com.nornenix.player.data.db.entities.FavoriteEntity
import com.nornenix.player.data.db.entities.RemoteSourceEntity
import com.nornenix.player.model.MediaModel
import com.nornenix.player.model.RemoteSource
import com.nornenix.player.util.MediaKindUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** 网盘页状态：服务器列表、收藏、目录浏览。 */
class CloudViewModel(
    private val database: AppDatabase,
    private val webDavRepository: WebDavRepository
) : ViewModel() {

    /**
     * Starts as an empty list, and the upstream stays active for 5 seconds after the last
     * subscriber leaves, so servers.value can still be empty when openFavorite looks a server up.
     */
    val servers: StateFlow<List<RemoteSource>> = database.remoteSourceDao().observeAll()
        .map { list -> list.map { it.toModel() } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * toggleFavorite reads favorites.value to choose between adding and removing. Before the first
     * database emission it is empty, so a toggle always adds.
     */
    val favorites: StateFlow<List<FavoriteEntity>> = database.favoriteDao()
        .observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** 当前浏览状态，null 表示未进入任何服务器。 */
    private val _browsing = MutableStateFlow<BrowsingState?>(null)
    val browsing: StateFlow<BrowsingState?> = _browsing.asStateFlow()

    /**
     * An immutable snapshot. loadCurrent compares snapshots by data-class equality to drop results
     * meant for an earlier state.
     */
    data class BrowsingState(
        val source: RemoteSource,
        val path: String,
        val entries: List<WebDavItem> = emptyList(),
        val loading: Boolean = false,
        val error: String? = null
    )

    fun saveServer(source: RemoteSource) {
        viewModelScope.launch {
            database.remoteSourceDao().upsert(RemoteSourceEntity.fromModel(source))
            // 按 baseUrl 存凭据
            WebDavAuthStore.setCredentials(source.baseUrl, source.username, source.password)
        }
    }

    fun deleteServer(source: RemoteSource) {
        viewModelScope.launch {
            database.remoteSourceDao().deleteById(source.id)
            // 同时清理关联收藏与凭据
            database.favoriteDao().removeBySource(source.id)
            WebDavAuthStore.setCredentials(source.baseUrl, "", "")
            // If the deleted server is the one being browsed, the browser closes so it does not
            // keep pointing at a removed source.
            if (_browsing.value?.source?.id == source.id) _browsing.value = null
        }
    }

    /** 测试连接，成功后更新最近连接时间。 */
    suspend fun testConnection(source: RemoteSource): Result<Unit> {
        val result = webDavRepository.testConnection(source)
        // Only a stored source (id > 0) gets its last-connected time recorded. A source tested
        // before its first save is skipped.
        if (result.isSuccess && source.id > 0) {
            database.remoteSourceDao().touchLastConnected(source.id, System.currentTimeMillis())
        }
        return result
    }

    /** 进入某服务器根目录。 */
    fun openServer(source: RemoteSource) {
        // Browsing always begins at the root path derived from baseUrl.
        _browsing.value = BrowsingState(source, WebDavUrl.rootPathOf(source.baseUrl), loading = true)
        loadCurrent()
    }

    /** 从收藏定位到具体目录。 */
    fun openFavorite(favorite: FavoriteEntity) {
        // If the favorite's server is not in the current list, because it was deleted or has not
        // loaded yet, the call does nothing.
        val source = servers.value.firstOrNull { it.id == favorite.sourceId } ?: return
        _browsing.value = BrowsingState(source, favorite.path, loading = true)
        loadCurrent()
    }

    /** 进入子目录。 */
    fun openDirectory(item: WebDavItem) {
        val state = _browsing.value ?: return
        if (!item.isDirectory) return
        // The item's href becomes the new path as is. The old entries stay visible until the load
        // finishes.
        _browsing.value = state.copy(path = item.href, loading = true, error = null)
        loadCurrent()
    }

    /** 返回上一级；已在根目录则关闭浏览并返回 false。 */
    fun goUp(): Boolean {
        val state = _browsing.value ?: return false
        val root = WebDavUrl.rootPathOf(state.source.baseUrl)
        // At the root, the browser closes and false is returned so the caller can handle back
        // navigation itself.
        return if (WebDavUrl.samePath(state.path, root)) {
            _browsing.value = null
            false
        } else {
            _browsing.value = state.copy(
                path = WebDavUrl.parentPath(state.path), loading = true, error = null
            )
            loadCurrent()
            true
        }
    }

    fun closeBrowser() {
        _browsing.value = null
    }

    fun refresh() {
        val state = _browsing.value ?: return
        _browsing.value = state.copy(loading = true, error = null)
        loadCurrent()
    }

    private fun loadCurrent() {
        val state = _browsing.value ?: return
        viewModelScope.launch {
            val result = webDavRepository.listDirectory(state.source, state.path)
            // A browser that was closed or moved elsewhere meanwhile keeps its own state.
            if (_browsing.value != state) return@launch
            // On failure the previous entries are kept. A fixed message is used when the exception
            // carries none.
            _browsing.value = if (result.isSuccess) {
                state.copy(entries = result.getOrThrow(), loading = false, error = null)
            } else {
                state.copy(loading = false, error = result.exceptionOrNull()?.message ?: "加载失败")
            }
        }
    }

    /** 收藏 / 取消收藏目录。 */
    fun toggleFavorite(item: WebDavItem) {
        val state = _browsing.value ?: return
        if (!item.isDirectory) return
        // The key is built from the source id and href, the same key removeByKey uses, so each
        // directory of each server has at most one favorite.
        val key = FavoriteEntity.keyOf(state.source.id, item.href)
        viewModelScope.launch {
            if (favorites.value.any { it.mediaKey == key }) {
                database.favoriteDao().removeByKey(key)
            } else {
                database.favoriteDao().add(
                    FavoriteEntity(
                        mediaKey = key,
                        title = item.name,
                        path = item.href,
                        sourceId = state.source.id
                    )
                )
            }
        }
    }

    fun removeFavorite(favorite: FavoriteEntity) {
        viewModelScope.launch { database.favoriteDao().removeByKey(favorite.mediaKey) }
    }

    /**
     * 点击文件时，把当前目录下全部媒体文件组成播放队列。
     * @return 队列与起始下标；null 表示该项不可播（目录 / 不支持格式）。
     */
    fun buildPlayQueue(item: WebDavItem): Pair<List<MediaModel>, Int>? {
        val state = _browsing.value ?: return null
        if (item.isDirectory) return null
        if (MediaKindUtil.kindOf(item.name) == null) return null
        val origin = WebDavUrl.originOf(state.source.baseUrl)
        val mediaFiles = state.entries
            .filter { !it.isDirectory && MediaKindUtil.kindOf(it.name) != null }
        // The index is taken within the filtered list, not the raw entries. For entries [folder,
        // a, x, b] where x has no media kind, clicking b gives queue [a, b] and index 1. If the
        // href is not found, playback starts at 0.
        val startIndex = mediaFiles.indexOfFirst { it.href == item.href }.coerceAtLeast(0)
        val models = mediaFiles.map { it.toMediaModel(state.source, origin, state.path) }
        return models to startIndex
    }

    /** 单文件模型。 */
    fun singleModel(item: WebDavItem): MediaModel? {
        val state = _browsing.value ?: return null
        if (item.isDirectory) return null
        if (MediaKindUtil.kindOf(item.name) == null) return null
        val origin = WebDavUrl.originOf(state.source.baseUrl)
        return item.toMediaModel(state.source, origin, state.path)
    }

    private fun WebDavItem.toMediaModel(
        source: RemoteSource,
        origin: String,
        dirPath: String
    ): MediaModel {
        // Falls back to VIDEO if the name has no known kind. The callers above already filter such
        // names out.
        val kind = MediaKindUtil.kindOf(name) ?: MediaModel.MediaType.VIDEO
        // The same URL serves as both key and uri, so one remote file always maps to the same
        // media key.
        val url = fullUrl(origin)
        return MediaModel(
            key = url,
            title = name,
            type = kind,
            source = MediaModel.SourceType.WEBDAV,
            uri = url,
            sizeBytes = sizeBytes,
            folderPath = "${source.name} · ${WebDavUrl.displayName(dirPath)}"
        )
    }
}
