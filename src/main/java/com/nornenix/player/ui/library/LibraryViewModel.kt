/*
 * Tracks media permission state, scans videos and audios from MediaStore into lists and folder
 * groups, and exposes recent playback history from Room. The UI calls checkPermission on start or
 * onPermissionResult after a request. Either one sets hasPermission, which refresh requires before
 * it launches a scan that writes scanning, the lists and the folders into one state flow.
 */
package com.nornenix.player.ui.library

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.nornenix.player.data.db.AppDatabase
import com.nornenix.player.data.db.entities.PlaybackHistory
import com.nornenix.player.data.local.MediaStoreRepository
import com.nornenix.player.model.MediaModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 本地媒体库 ViewModel：负责权限状态 + 最近播放(Room) + MediaStore 扫描。
 */
class LibraryViewModel(
    private val appContext: Context,
    private val mediaStoreRepository: MediaStoreRepository,
    database: AppDatabase
) : ViewModel() {

    /**
     * Holds the items that share one folderPath.
     */
    data class FolderGroup(val path: String, val items: List<MediaModel>) {
        val displayName: String
            get() = path.substringAfterLast('/').ifEmpty { if (path.isEmpty()) "根目录" else path }
    }

    data class LibraryUiState(
        val hasPermission: Boolean = false,
        val scanning: Boolean = false,
        val videos: List<MediaModel> = emptyList(),
        val audios: List<MediaModel> = emptyList(),
        val folders: List<FolderGroup> = emptyList()
    )

    private val _uiState = MutableStateFlow(LibraryUiState())
    val uiState: StateFlow<LibraryUiState> = _uiState.asStateFlow()

    /** 最近播放：Room 响应式流，WhileSubscribed 避免后台长期占资源。 */
    val recentHistory: StateFlow<List<PlaybackHistory>> = database.playbackHistoryDao().recentFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** 当前 Android 版本需要申请的媒体读取权限。 */
    fun requiredMediaPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            /**
             * Android 13+ splits storage reading into per-media permissions, and all of them must
             * be granted.
             */
            arrayOf(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    /** 通知权限（仅 Android 13+ 需要）。 */
    fun notificationPermission(): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.POST_NOTIFICATIONS
        } else {
            null
        }

    /** 检查权限状态，已授权则直接扫描。 */
    fun checkPermission() {
        val granted = requiredMediaPermissions().all {
            ContextCompat.checkSelfPermission(appContext, it) == PackageManager.PERMISSION_GRANTED
        }
        _uiState.value = _uiState.value.copy(hasPermission = granted)
        // Scans only when both lists are empty, so returning to the screen keeps earlier results,
        // while an empty library rescans on every check.
        if (granted && _uiState.value.videos.isEmpty() && _uiState.value.audios.isEmpty()) {
            refresh()
        }
    }

    /** 权限申请结果回调。 */
    fun onPermissionResult(granted: Boolean) {
        _uiState.value = _uiState.value.copy(hasPermission = granted)
        // A denial only clears hasPermission and leaves any scanned lists in place.
        if (granted) refresh()
    }

    /** 扫描 MediaStore 列出手机视频与音频。 */
    fun refresh() {
        if (!_uiState.value.hasPermission) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(scanning = true)
            val videos = mediaStoreRepository.scanVideos()
            val audios = mediaStoreRepository.scanAudios()
            // Videos and audios are merged, grouped by folderPath and ordered by path, so paths
            // "b" and "a" yield group a and then group b.
            val folders = (videos + audios)
                .groupBy { it.folderPath }
                .toSortedMap()
                .map { (path, items) -> FolderGroup(path, items) }
            // Copies the current value, so a hasPermission change made during the scan is kept.
            _uiState.value = _uiState.value.copy(
                scanning = false,
                videos = videos,
                audios = audios,
                folders = folders
            )
        }
    }
}
