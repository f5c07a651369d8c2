/*
 * Builds the app's top-level Compose screen: a Scaffold with five bottom tabs (library, playlists,
 * cloud, online, settings) and a full-screen player overlay drawn above it. Every tab shares the
 * one PlayerController taken from the container. Each tab's play callback hands a queue or a
 * single item to that controller and then raises the overlay flag. The four view models are
 * created at the top level whatever tab is selected, so the same instances are reused when tabs
 * switch. The mini player bar shows only while the overlay is hidden and a key is loaded, and
 * leaving the overlay saves progress before hiding it.
 */
package com.nornenix.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.nornenix.player.data.settings.SettingsRepository
import com.nornenix.player.di.AppContainer
import com.nornenix.player.model.MediaModel
import com.nornenix.player.player.PlayerController
import com.nornenix.player.ui.cloud.CloudScreen
import com.nornenix.player.ui.cloud.CloudViewModel
import com.nornenix.player.ui.library.LibraryScreen
import com.nornenix.player.ui.library.LibraryViewModel
import com.nornenix.player.ui.online.OnlineScreen
import com.nornenix.player.ui.online.OnlineViewModel
import com.nornenix.player.ui.player.MiniPlayerBar
import com.nornenix.player.ui.player.PlayerScreen
import com.nornenix.player.ui.playlist.PlaylistScreen
import com.nornenix.player.ui.playlist.PlaylistViewModel
import com.nornenix.player.ui.settings.SettingsScreen

import kotlinx.coroutines.launch

@Composable
fun AppRoot(container: AppContainer) {
    val playerController = container.playerController
    val uiState by playerController.uiState.collectAsState()
    // The settings flow is collected with a default PlayerSettings as its initial value, so
    // keepScreenOn has a value before the repository's first emission.
    val settings by container.settingsRepository.settingsFlow.collectAsState(
        initial = SettingsRepository.PlayerSettings()
    )
    // The tab index maps to the branches of the when below, with 0 to 3 as named screens. Any
    // other value, including 4, falls to the settings branch. rememberSaveable keeps the selection
    // across configuration changes.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Plain remember is used here, unlike for tab, so the overlay is reset to hidden whenever this
    // composition is recreated.
    var isPlayerScreenVisible by remember { mutableStateOf(false) }

    // The application context is taken instead of the Activity, because these view models can
    // outlive the Activity that first composes them.
    val context = LocalContext.current.applicationContext
    // The factory lambdas run only when no stored instance exists. A recomposition returns the
    // existing view model and does not rebuild it from the container.
    val libraryViewModel: LibraryViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                LibraryViewModel(context, container.mediaStoreRepository, container.database)
            }
        }
    )
    val cloudViewModel: CloudViewModel = viewModel(
        factory = viewModelFactory {
            initializer { CloudViewModel(container.database, container.webDavRepository) }
        }
    )
    val onlineViewModel: OnlineViewModel = viewModel(
        factory = viewModelFactory {
            initializer { OnlineViewModel(container.extractorManager, container.downloadRepository) }
        }
    )
    val playlistViewModel: PlaylistViewModel = viewModel(
        factory = viewModelFactory {
            initializer { PlaylistViewModel(context, container.database) }
        }
    )
    val coroutineScope = rememberCoroutineScope()

    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            bottomBar = {
                Column {
                    // An empty currentKey is treated as nothing loaded. Hiding the bar while the
                    // overlay is visible avoids showing the same playback twice.
                    if (!isPlayerScreenVisible && uiState.currentKey.isNotEmpty()) {
                        MiniPlayerBar(
                            state = uiState,
                            onExpand = { isPlayerScreenVisible = true },
                            onTogglePlay = { playerController.togglePlayPause() },
                            onClose = { playerController.stopPlayback() }
                        )
                    }
                    NavigationBar {
                        NavigationBarItem(
                            selected = tab == 0,
                            onClick = { tab = 0 },
                            icon = { Icon(Icons.Default.Home, null) },
                            label = { Text("媒体库") }
                        )
                        NavigationBarItem(
                            selected = tab == 1,
                            onClick = { tab = 1 },
                            icon = { Icon(Icons.Default.QueueMusic, null) },
                            label = { Text("播放列表") }
                        )
                        NavigationBarItem(
                            selected = tab == 2,
                            onClick = { tab = 2 },
                            icon = { Icon(Icons.Default.Folder, null) },
                            label = { Text("网盘") }
                        )
                        NavigationBarItem(
                            selected = tab == 3,
                            onClick = { tab = 3 },
                            icon = {
                                Icon(
                                    Icons.Default.OpenInBrowser,
                                    contentDescription = "本网",
                                )
                            },
                            label = { Text("本网") }
                        )
                        NavigationBarItem(
                            selected = tab == 4,
                            onClick = { tab = 4 },
                            icon = {
                                Icon(
                                    Icons.Default.Settings,
                                    contentDescription = "设置",
                                )
                            },
                            label = { Text("设置") }
                        )
                    }
                }
            }
        ) { padding ->
            when (tab) {
                // The library takes playlistViewModel as well as its own view model, so it works
                // on the same playlist instance that the playlist tab uses.
                0 -> LibraryScreen(
                    vm = libraryViewModel,
                    playlistVm = playlistViewModel,
                    onPlay = { list, start -> 
                        playerController.playQueue(list, start)
                        isPlayerScreenVisible = true
                    },
                    onOpenHistory = { item ->
                        if (item.sourceType == "ONLINE") {
                            // 在线资源：重新解析后再播放
                            coroutineScope.launch {
                                // An online history entry stores only a mediaKey, so it is
                                // resolved again through the extractor before playback. The stored
                                // positionMs is then passed through so playback resumes where it
                                // stopped.
                                val result = container.extractorManager.extract(item.mediaKey)
                                result.onSuccess { media ->
                                    playerController.playSingle(media.toModel(), item.positionMs)
                                }
                                // The onSuccess and isFailure branches exclude each other, so
                                // exactly one playSingle runs. If extraction fails, playback falls
                                // back to the model rebuilt from the history record.
                                if (result.isFailure) {
                                    // 解析失败——按历史记录播放
                                    playerController.playSingle(playerController.historyToModel(item), item.positionMs)
                                }
                                // The overlay is raised only after the coroutine's extraction
                                // finishes, whether it succeeded or failed. This means the player
                                // appears after a delay for online items but at once for the other
                                // branch.
                                isPlayerScreenVisible = true
                            }
                        } else {
                            // 非在线来源：直接按记录播放
                            playerController.playSingle(playerController.historyToModel(item), item.positionMs)
                            // Non-online history plays straight from the record with its saved
                            // position, with no network step in between.
                            isPlayerScreenVisible = true
                        }
                    },
                    modifier = Modifier.padding(padding)
                )
                1 -> PlaylistScreen(
                    vm = playlistViewModel,
                    onPlay = { list, start -> 
                        playerController.playQueue(list, start)
                        isPlayerScreenVisible = true
                    },
                    modifier = Modifier.padding(padding)
                )
                2 -> CloudScreen(
                    vm = cloudViewModel,
                    playlistVm = playlistViewModel,
                    onPlay = { list, start -> 
                        playerController.playQueue(list, start)
                        isPlayerScreenVisible = true
                    },
                    modifier = Modifier.padding(padding)
                )
                3 -> OnlineScreen(
                    viewModel = onlineViewModel,
                    onPlay = { media ->
                        playerController.playSingle(media.toModel())
                        isPlayerScreenVisible = true
                    },
                    onPlayDownloaded = { task ->
                        val uri = task.playableUri
                        if (uri != null) {
                            // The download's playable URI fills both the first and the last
                            // constructor argument. The source is marked LOCAL, and the media type
                            // follows isVideo. For example, a task with isVideo false gives an
                            // AUDIO model.
                            val model = MediaModel(
                                uri,
                                task.title,
                                if (task.isVideo) MediaModel.MediaType.VIDEO else MediaModel.MediaType.AUDIO,
                                MediaModel.SourceType.LOCAL,
                                uri,
                            )
                            // No start position is passed here, so playSingle's default start
                            // applies. When playableUri is null, neither this call nor the overlay
                            // flag runs, and the tap has no effect.
                            playerController.playSingle(model)
                            isPlayerScreenVisible = true
                        }
                    },
                    modifier = Modifier.padding(padding)
                )
                else -> SettingsScreen(
                    settingsRepository = container.settingsRepository,
                    database = container.database,
                    modifier = Modifier.padding(padding),
                )
            }
        }

        // The player is drawn after the Scaffold inside the same Box, so it covers both the tab
        // content and the bottom bar.
        if (isPlayerScreenVisible) {
            // onBack saves the current progress before the overlay is hidden. Playback itself is
            // not stopped, and the mini bar takes over while the key stays non-empty.
            PlayerScreen(
                playerController = playerController,
                keepScreenOn = settings.keepScreenOn,
                onBack = {
                    playerController.saveProgressNow()
                    isPlayerScreenVisible = false
                },
            )
        }
    }
}
