/*
 * Wraps a media3 MediaController bound to PlaybackService, publishes player status as one
 * StateFlow, and saves per-item progress through the history DAO. connect() must run first: until
 * its async future completes, controller is null and every command returns early. playQueue hands
 * the whole list to the player and records a resume position, which the listener applies once the
 * player reports READY. The listener refreshes the state on each event batch, while a 500 ms
 * ticker refreshes position fields and saves progress periodically. Work runs on the main thread
 * except database writes, which go to the IO dispatcher.
 */
package com.nornenix.player.player

import android.content.ComponentName
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.nornenix.player.data.db.dao.PlaybackHistoryDao
import com.nornenix.player.data.db.entities.PlaybackHistory
import com.nornenix.player.data.settings.SettingsRepository
import com.nornenix.player.model.MediaModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PlayerController(
    private val context: Context,
    private val historyDao: PlaybackHistoryDao,
    private val settingsRepository: SettingsRepository,
) {

    /**
     * Every update copies the current value, so fields not named in a copy keep their previous
     * contents; currentIndex -1 with queueSize 0 means nothing is loaded, and resumedFromMs is
     * non-zero only after a resume seek was actually applied.
     */
    data class PlayerUiState(
        val connected: Boolean = false,
        val isPlaying: Boolean = false,
        val playbackState: Int = Player.STATE_IDLE,
        val currentKey: String = "",
        val currentTitle: String = "",
        val currentUri: String = "",
        val isVideo: Boolean = false,
        val sourceType: MediaModel.SourceType = MediaModel.SourceType.LOCAL,
        val positionMs: Long = 0,
        val durationMs: Long = 0,
        val bufferedMs: Long = 0,
        val speed: Float = 1.0f,
        val playMode: PlayMode = PlayMode.LIST_LOOP,
        val currentIndex: Int = -1,
        val queueSize: Int = 0,
        val resumedFromMs: Long = 0,
        val errorMessage: String? = null,
    )

    enum class PlayMode(val label: String) {
        LIST_LOOP("列表循环"),
        SINGLE_LOOP("单曲循环"),
        SHUFFLE("随机播放"),
    }

    /**
     * With SupervisorJob, a failure in one launched coroutine does not cancel the ticker or the
     * settings collector that share this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var controller: MediaController? = null

    private val _uiState = MutableStateFlow(PlayerUiState())
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()

    /**
     * Used only to look up title, uri, type and source by key in refreshState; it keeps the order
     * it was given, not the player's shuffled order.
     */
    private val queue: MutableList<MediaModel> = mutableListOf()
    /**
     * Held here rather than read back from the player, so it is reapplied after connecting and
     * after each new queue is loaded.
     */
    private var playMode: PlayMode = PlayMode.LIST_LOOP
    private var defaultSpeed: Float = 1.0f
    private var tickerJob: Job? = null
    private var settingsJob: Job? = null
    // 待恢复的播放位置，播放器进入 READY 后再 seek
    private var pendingResumeMs: Long = 0

    fun mediaController(): MediaController? = controller

    /**
     * A second call returns early once connected; a failure in future.get() is swallowed by
     * runCatching and leaves controller null, so a later call can try again. Settings collection
     * starts at once, whether or not the connection succeeds.
     */
    fun connect() {
        if (controller != null) return
        val sessionToken = SessionToken(
            context,
            ComponentName(context, PlaybackService::class.java),
        )
        val future = MediaController.Builder(context, sessionToken).buildAsync()
        future.addListener(
            {
                // The callback runs on the main executor, so these state writes happen on the same
                // thread as the scope's coroutines.
                runCatching {
                    val ctrl = future.get()
                    ctrl.addListener(playerListener)
                    applyPlayMode(ctrl)
                    _uiState.value = _uiState.value.copy(connected = true)
                    refreshState(ctrl)
                    startTicker()
                    // Assigned last, so commands issued before setup finishes still no-op; the
                    // ticker already started simply skips its ticks while this is null.
                    controller = ctrl
                }
            },
            ContextCompat.getMainExecutor(context),
        )

        settingsJob = scope.launch {
            settingsRepository.settingsFlow.collect {
                defaultSpeed = it.defaultSpeed
            }
        }
    }

    /**
     * 将整个队列作为一个列表交给播放器。
     * @param startIndex 从队列第几个开始
     * @param explicitStartMs 进入时定位到的毫秒；小于 0 时从播放历史恢复
     */
    fun playQueue(items: List<MediaModel>, startIndex: Int, explicitStartMs: Long = -1L) {
        val ctrl = controller ?: return
        if (items.isEmpty()) return
        // Out-of-range indices are clamped, e.g. startIndex 7 with 3 items gives 2 and -1 gives 0.
        val safeIndex = startIndex.coerceIn(0, items.lastIndex)
        queue.clear()
        queue.addAll(items)

        val current = items[safeIndex]
        // 先写 pendingResume，真正的 seekTo 放在 onPlaybackStateChanged(READY) 里
        pendingResumeMs = 0
        _uiState.value = _uiState.value.copy(resumedFromMs = 0, errorMessage = null)

        scope.launch {
            // An explicit 0 skips history and starts from the beginning; any resume point under 10
            // s is dropped, e.g. a saved 8_000 becomes 0 while 42_000 is kept.
            val resumeFrom = if (explicitStartMs >= 0) {
                explicitStartMs
            } else {
                historyDao.getByKey(current.key)?.positionMs ?: 0L
            }.let { if (it < 10_000) 0L else it }

            pendingResumeMs = resumeFrom

            val mediaItems = items.map { it.toMediaItem() }
            // 先 setMediaItems 再 play；play 后 onPlaybackStateChanged(READY) 才会触发 seek。
            ctrl.setMediaItems(mediaItems, safeIndex, 0)
            // Repeat and shuffle are set again for the new item list, and the speed is reset to
            // the settings default, discarding any speed chosen with setSpeed.
            applyPlayMode(ctrl)
            ctrl.setPlaybackSpeed(defaultSpeed)
            ctrl.prepare()
            ctrl.play()
        }
    }

    fun playSingle(item: MediaModel, startMs: Long = -1L) {
        playQueue(listOf(item), 0, startMs)
    }

    fun togglePlayPause() {
        val ctrl = controller ?: return
        // Progress is written while the position is still current; the listener saves again once
        // isPlaying turns false.
        if (ctrl.isPlaying) {
            saveProgressNow()
            ctrl.pause()
        } else {
            ctrl.play()
        }
    }

    fun seekTo(positionMs: Long) {
        val ctrl = controller ?: return
        // Negative targets are clamped to 0, and the UI position is set at once rather than
        // waiting up to 500 ms for the ticker.
        ctrl.seekTo(positionMs.coerceAtLeast(0))
        // 同步刷新状态，不等下一次 ticker
        _uiState.value = _uiState.value.copy(positionMs = positionMs.coerceAtLeast(0))
        saveProgressNow()
    }

    /** 清除上次进度，从头播放 */
    fun restartFromBeginning() {
        // Clearing pendingResumeMs stops a later READY from jumping back to the saved point; the
        // history row is not deleted, only overwritten by the next save.
        controller?.seekTo(0)
        pendingResumeMs = 0
        _uiState.value = _uiState.value.copy(positionMs = 0, resumedFromMs = 0)
    }

    fun seekBack() = controller?.seekBack()
    fun seekForward() = controller?.seekForward()
    fun next() = controller?.seekToNextMediaItem()
    fun previous() = controller?.seekToPreviousMediaItem()

    fun setSpeed(speed: Float) {
        controller?.setPlaybackSpeed(speed)
        _uiState.value = _uiState.value.copy(speed = speed)
    }

    /**
     * The cycle is LIST_LOOP, then SINGLE_LOOP, then SHUFFLE, then back to LIST_LOOP; the mode is
     * stored even when disconnected and applied on the next connect or queue.
     */
    fun cyclePlayMode() {
        playMode = when (playMode) {
            PlayMode.LIST_LOOP -> PlayMode.SINGLE_LOOP
            PlayMode.SINGLE_LOOP -> PlayMode.SHUFFLE
            PlayMode.SHUFFLE -> PlayMode.LIST_LOOP
        }
        controller?.let { applyPlayMode(it) }
        _uiState.value = _uiState.value.copy(playMode = playMode)
    }

    fun stopPlayback() {
        // Must run before stop and clearMediaItems, because saving reads the current item's key
        // from uiState and the duration and position from the controller.
        saveProgressNow()
        val ctrl = controller ?: return
        ctrl.stop()
        ctrl.clearMediaItems()
        queue.clear()
        // The reset keeps connected, the default speed and the play mode; every other field
        // returns to its default.
        _uiState.value = PlayerUiState(connected = true, speed = defaultSpeed, playMode = playMode)
    }

    fun release() {
        saveProgressNow()
        tickerJob?.cancel()
        settingsJob?.cancel()
        // After this, every command no-ops until connect() builds a new controller.
        controller?.release()
        controller = null
    }

    /**
     * SHUFFLE combines REPEAT_MODE_ALL with shuffle, so the shuffled order loops instead of
     * stopping at its end.
     */
    private fun applyPlayMode(ctrl: MediaController) {
        when (playMode) {
            PlayMode.LIST_LOOP -> {
                ctrl.repeatMode = Player.REPEAT_MODE_ALL
                ctrl.shuffleModeEnabled = false
            }
            PlayMode.SINGLE_LOOP -> {
                ctrl.repeatMode = Player.REPEAT_MODE_ONE
                ctrl.shuffleModeEnabled = false
            }
            PlayMode.SHUFFLE -> {
                ctrl.repeatMode = Player.REPEAT_MODE_ALL
                ctrl.shuffleModeEnabled = true
            }
        }
    }

    /**
     * Title and uri come from the queue entry when the player's mediaId matches one, otherwise
     * from the media item itself, e.g. after stopPlayback cleared the queue. Unknown or negative
     * durations become 0. positionMs is left to the ticker and the seek and transition handlers.
     */
    private fun refreshState(player: Player) {
        val mediaKey = player.currentMediaItem?.mediaId.orEmpty()
        val current = queue.find { it.key == mediaKey }
        _uiState.value = _uiState.value.copy(
            isPlaying = player.isPlaying,
            playbackState = player.playbackState,
            currentKey = mediaKey,
            currentTitle = current?.title ?: player.currentMediaItem?.mediaMetadata?.title?.toString().orEmpty(),
            currentUri = current?.uri ?: player.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty(),
            isVideo = current?.isVideo ?: false,
            sourceType = current?.source ?: MediaModel.SourceType.LOCAL,
            durationMs = player.duration.coerceAtLeast(0),
            bufferedMs = player.bufferedPosition.coerceAtLeast(0),
            speed = player.playbackParameters.speed,
            playMode = playMode,
            currentIndex = player.currentMediaItemIndex,
            queueSize = player.mediaItemCount,
        )
    }

    private fun startTicker() {
        tickerJob?.cancel()
        tickerJob = scope.launch {
            var tick = 0
            while (isActive) {
                delay(500)
                val ctrl = controller ?: continue
                // Position fields are refreshed only in READY or BUFFERING, so in IDLE or ENDED
                // the last shown position stays.
                if (ctrl.playbackState == Player.STATE_READY || ctrl.playbackState == Player.STATE_BUFFERING) {
                    _uiState.value = _uiState.value.copy(
                        isPlaying = ctrl.isPlaying,
                        positionMs = ctrl.currentPosition.coerceAtLeast(0),
                        durationMs = ctrl.duration.coerceAtLeast(0),
                        bufferedMs = ctrl.bufferedPosition.coerceAtLeast(0),
                    )
                    // tick counts every READY or BUFFERING tick, paused ones included, so the
                    // first save after resuming can come sooner than 5 s (10 ticks × 500 ms).
                    tick++
                    // 每 5s 保存进度
                    if (ctrl.isPlaying && tick % 10 == 0) {
                        saveProgressNow()
                    }
                }
            }
        }
    }

    /**
     * [leftItem]: the controller has already moved on, so the left item's position and duration
     * come from what uiState last held for it.
     */
    fun saveProgressNow(leftItem: Boolean = false) {
        val ctrl = controller ?: return
        val state = _uiState.value
        // An empty key means no item has been reported yet, so nothing is written.
        if (state.currentKey.isEmpty()) return
        val duration = if (leftItem) state.durationMs else ctrl.duration.coerceAtLeast(0)
        val pos = if (leftItem) state.positionMs else ctrl.currentPosition.coerceAtLeast(0)
        // An unknown duration, such as 0, also skips the save.
        if (duration <= 0) return
        // The state snapshot is taken before switching to IO, so the row describes the item
        // current at the call; database errors are swallowed by runCatching.
        scope.launch(Dispatchers.IO) {
            kotlin.runCatching {
                historyDao.save(
                    PlaybackHistory(
                        mediaKey = state.currentKey,
                        sourceType = state.sourceType.name,
                        mediaType = if (state.isVideo) "VIDEO" else "AUDIO",
                        title = state.currentTitle,
                        playUri = state.currentUri,
                        durationMs = duration,
                        positionMs = pos,
                        playedAt = System.currentTimeMillis(),
                    ),
                )
            }
        }
    }

    private val playerListener = object : Player.Listener {
        // media3 calls onEvents after the individual callbacks below, so those still see the
        // uiState of the previous item.
        override fun onEvents(player: Player, events: Player.Events) {
            refreshState(player)

            // 暂停或停止播放时立即保存进度，不等 ticker
            if (events.contains(Player.EVENT_IS_PLAYING_CHANGED) && !player.isPlaying) {
                saveProgressNow()
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // 等到播放器就绪后再 seek 到记录的位置
            if (playbackState == Player.STATE_READY && pendingResumeMs > 0) {
                val ctrl = controller ?: return
                val duration = ctrl.duration
                if (duration <= 0 || pendingResumeMs < duration - 5_000) {
                    ctrl.seekTo(pendingResumeMs)
                    _uiState.value = _uiState.value.copy(resumedFromMs = pendingResumeMs)
                }
                pendingResumeMs = 0
            }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // 切歌时保存进度；随后的位置属于新条目，免得再次切歌时把旧位置记到新条目下
            saveProgressNow(leftItem = true)
            _uiState.value = _uiState.value.copy(positionMs = controller?.currentPosition?.coerceAtLeast(0) ?: 0)
        }

        // Shown until the next playQueue clears it.
        override fun onPlayerError(error: PlaybackException) {
            _uiState.value = _uiState.value.copy(
                errorMessage = "播放失败：${error.errorCodeName}。可能是不支持的格式。",
            )
        }
    }

    /**
     * A sourceType name that is not a valid SourceType falls back to LOCAL, and any mediaType
     * other than "VIDEO" maps to AUDIO.
     */
    fun historyToModel(history: PlaybackHistory): MediaModel =
        MediaModel(
            key = history.mediaKey,
            title = history.title,
            type = if (history.mediaType == "VIDEO") MediaModel.MediaType.VIDEO else MediaModel.MediaType.AUDIO,
            source = runCatching { MediaModel.SourceType.valueOf(history.sourceType) }.getOrDefault(MediaModel.SourceType.LOCAL),
            uri = history.playUri,
            sizeBytes = history.durationMs, // 占位
        )

    /**
     * mediaId is set to the model's key, which refreshState and saveProgressNow use as the history
     * key; the artist is the folder path, or the source name when the path is empty.
     */
    private fun MediaModel.toMediaItem(): MediaItem {
        return MediaItem.Builder()
            .setMediaId(key)
            .setUri(uri)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setArtist(if (folderPath.isNotEmpty()) folderPath else source.name)
                    .setMediaType(if (isVideo) MediaMetadata.MEDIA_TYPE_VIDEO else MediaMetadata.MEDIA_TYPE_MUSIC)
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .build(),
            )
            .build()
    }
}
