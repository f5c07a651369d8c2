/*
 * The full player over PlayerController: the video (or, for audio, the title), the seek bar and
 * the controls. PlayerScreen holds what needs the activity or the view (the surface, fullscreen,
 * keep-screen-on, the lifecycle observer, the back handler) and the seek bar's drag; the controls
 * themselves are PlayerScreenContent, which keeps no state and reports every tap through its
 * callbacks. MiniPlayerBar is the one-line bar AppRoot shows while the player is hidden.
 */
package com.nornenix.player.ui.player

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.ui.PlayerView
import com.nornenix.player.data.settings.SettingsRepository
import com.nornenix.player.player.PlayerController
import com.nornenix.player.util.FormatUtil
import com.nornenix.player.ui.icons.AppIcons
import java.util.Locale

/**
 * 全屏播放页。
 * @param keepScreenOn 播放页显示期间保持屏幕常亮
 * @param onBack 返回键和系统返回都走这里
 */
@Composable
fun PlayerScreen(playerController: PlayerController, keepScreenOn: Boolean, onBack: () -> Unit) {
    // Collected as Compose state, so each new PlayerUiState from the controller redraws the
    // screen, including the slider position.
    val state by playerController.uiState.collectAsState()
    // The composition's context must be the Activity itself, because fullscreen changes its window
    // through setFullscreen.
    val activity = LocalContext.current as Activity
    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Held as a MutableState object rather than through delegation, so ExitFullscreenOnDispose can
    // read its current value when the screen is disposed.
    val isFullscreen = remember { mutableStateOf(false) }
    // Saved with rememberSaveable, so whether the controls show survives a configuration change.
    // The drag and dismissal values below use plain remember and don't survive it.
    var controlsVisible by rememberSaveable { mutableStateOf(true) }
    // The seek bar's value while a finger drags it; null shows the player's own position.
    var dragPositionMs by remember { mutableStateOf<Long?>(null) }
    // The notice hides once dismissed, until another resume sets a new position.
    var dismissedResumeMs by remember { mutableStateOf(0L) }

    // 离开页面（切到后台）时立即保存进度
    DisposableEffect(lifecycleOwner) {
        // ON_PAUSE reaches the observer whenever the hosting lifecycle pauses, such as when the
        // app goes to the background, even though this screen stays composed.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) playerController.saveProgressNow()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The object returned here is the effect's dispose result. Because the effect is keyed on
        // lifecycleOwner, a new owner disposes this one and registers the observer again.
        RemoveObserverOnDispose(lifecycleOwner, observer)
    }
    DisposableEffect(activity) {
        // Keyed on the activity, this result's dispose runs when the screen leaves composition or
        // the activity changes. It restores the system bars if the screen was still fullscreen.
        ExitFullscreenOnDispose(activity, isFullscreen)
    }
    // The flag lives on the compose view, so it ends with this screen whatever the setting.
    DisposableEffect(keepScreenOn) {
        // Keyed on the setting, so changing keepScreenOn while the screen is open disposes the
        // flag and applies it again at once.
        view.keepScreenOn = keepScreenOn
        onDispose { view.keepScreenOn = false }
    }
    // Active while this screen is composed, it takes the system back gesture, so back does the
    // same as the top bar's arrow.
    BackHandler(onBack = onBack)

    // A Box draws its children in order, so the controls column lies over the video or the audio
    // title.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // Switching to audio removes the AndroidView from composition. Its onRelease then sets
            // the view's player to null, so the view lets go of the MediaController.
            if (state.isVideo) {
                // The MediaController's video output goes to the view's surface; the view's own
                // controls stay off, the ones below take their place.
                AndroidView(
                    factory = { context ->
                        PlayerView(context).apply {
                            useController = false
                            player = playerController.mediaController()
                        }
                    },
                    onRelease = { it.player = null },
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                // Audio has no picture, so a large note icon and the title stand centered in its
                // place.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        imageVector = AppIcons.musicNote,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(72.dp)
                    )
                    Spacer(Modifier.size(12.dp))
                    Text(
                        text = state.currentTitle,
                        color = Color.White,
                        style = MaterialTheme.typography.titleLarge,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 24.dp)
                    )
                }
            }
        }

        // The content takes weight(1f), which leaves the slider and its spacer at the bottom.
        // Hiding the controls removes the slider, and the content then fills the full height.
        Column(modifier = Modifier.fillMaxSize()) {
            // Dismissal example: a resume from 90000 ms shows the notice. Tapping dismiss stores
            // 90000, so the state goes in with resumedFromMs 0 and the card hides. A later resume
            // from 120000 no longer matches, so the notice shows again. Speed steps to the first
            // option above the current one and wraps around: with options 0.5, 1.0 and 2.0, speed
            // 1.0 becomes 2.0 and 2.0 becomes 0.5. The fullscreen toggle flips the state first, so
            // setFullscreen gets the new value.
            PlayerScreenContent(
                // A dismissed notice stays hidden until another resume sets a new position.
                state = if (state.resumedFromMs == dismissedResumeMs) state.copy(resumedFromMs = 0) else state,
                isVisible = controlsVisible,
                position = dragPositionMs ?: state.positionMs,
                onVisibleChange = { controlsVisible = it },
                onBack = onBack,
                onToggleFullscreen = {
                    isFullscreen.value = !isFullscreen.value
                    setFullscreen(activity, isFullscreen.value)
                },
                onTogglePlay = { playerController.togglePlayPause() },
                onSeekBack = { playerController.seekBack() },
                onSeekForward = { playerController.seekForward() },
                onPrevious = { playerController.previous() },
                onNext = { playerController.next() },
                onNextSpeed = {
                    val options = SettingsRepository.SPEED_OPTIONS
                    val next = options.firstOrNull { it > state.speed } ?: options.first()
                    playerController.setSpeed(next)
                },
                onCyclePlayMode = { playerController.cyclePlayMode() },
                onRestart = { playerController.restartFromBeginning() },
                onDismissResume = { dismissedResumeMs = state.resumedFromMs },
                modifier = Modifier.weight(1f)
            )
            // During a drag, the thumb and the time label show dragPositionMs while the player
            // keeps playing. On release, one seekTo goes out and null hands the display back to
            // the player's position. coerceAtLeast(1) keeps the range non-empty while the duration
            // is still 0, giving 0..1.
            if (controlsVisible) {
                // 进度条：拖动时只改显示，松手后才 seek
                Slider(
                    value = (dragPositionMs ?: state.positionMs).toFloat(),
                    onValueChange = { dragPositionMs = it.toLong() },
                    onValueChangeFinished = {
                        dragPositionMs?.let { playerController.seekTo(it) }
                        dragPositionMs = null
                    },
                    valueRange = 0f..state.durationMs.coerceAtLeast(1).toFloat(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                )
                Spacer(Modifier.size(16.dp))
            }
        }
    }
}

/**
 * 播放页的控制层，自身不保存状态。
 * @param isVisible 控制层是否显示；隐藏时只留错误提示
 * @param position 显示的播放位置（拖动进度条时是拖到的位置）
 * @param onVisibleChange 控制层显示/隐藏的切换
 * @param onBack 返回
 * @param onToggleFullscreen 切换全屏
 * @param onTogglePlay 播放/暂停
 * @param onSeekBack 后退 10 秒
 * @param onSeekForward 前进 10 秒
 * @param onPrevious 上一个
 * @param onNext 下一个
 * @param onNextSpeed 切换到下一档倍速
 * @param onCyclePlayMode 切换播放模式
 * @param onRestart 从头播放
 * @param onDismissResume 关闭续播提示
 */
@Composable
fun PlayerScreenContent(
    state: PlayerController.PlayerUiState,
    isVisible: Boolean,
    position: Long,
    onVisibleChange: (Boolean) -> Unit,
    onBack: () -> Unit,
    onToggleFullscreen: () -> Unit,
    onTogglePlay: () -> Unit,
    onSeekBack: () -> Unit,
    onSeekForward: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onNextSpeed: () -> Unit,
    onCyclePlayMode: () -> Unit,
    onRestart: () -> Unit,
    onDismissResume: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Tapping anywhere off the buttons shows or hides the controls.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clickable { onVisibleChange(!isVisible) }
    ) {
        // The top bar shows only with the controls; its back button calls the same onBack as the
        // system back.
        if (isVisible) {
            // 顶栏：返回、标题、全屏
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = Color.White)
                }
                Text(
                    text = state.currentTitle,
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = onToggleFullscreen) {
                    Icon(Icons.Filled.Fullscreen, contentDescription = "全屏", tint = Color.White)
                }
            }
        }
        // Errors sit outside the isVisible checks, so they stay on screen after the controls are
        // hidden.
        state.errorMessage?.let { err ->
            Text(
                text = err,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(16.dp)
            )
        }
        // 续播提示：隐藏控制层时也显示
        if (state.resumedFromMs > 0) {
            // The card is centered on its own in the column. Its two buttons report to the caller,
            // which decides what restarting and dismissing do.
            Card(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.secondaryContainer
                )
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(start = 12.dp)) {
                    Text(
                        "已从 ${FormatUtil.formatDuration(state.resumedFromMs)} 继续播放",
                        color = MaterialTheme.colorScheme.onSecondaryContainer
                    )
                    TextButton(onClick = onRestart) { Text("从头播放") }
                    TextButton(onClick = onDismissResume) { Text("知道了") }
                }
            }
        }
        // The weighted spacer takes all leftover height and pushes the time row and the buttons to
        // the bottom of this column.
        Spacer(Modifier.weight(1f))
        if (isVisible) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows the position argument, so during a drag it follows the finger rather than
                // the player.
                Text(FormatUtil.formatDuration(position), color = Color.White)
                Spacer(Modifier.weight(1f))
                Text(FormatUtil.formatDuration(state.durationMs), color = Color.White)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onPrevious) {
                    Icon(Icons.Filled.SkipPrevious, contentDescription = "上一个", tint = Color.White)
                }
                IconButton(onClick = onSeekBack) {
                    Icon(Icons.Filled.Replay10, contentDescription = "后退10秒", tint = Color.White)
                }
                // One button serves both actions. Its icon and description follow state.isPlaying,
                // and the tap only reports through onTogglePlay.
                IconButton(onClick = onTogglePlay) {
                    Icon(
                        imageVector = if (state.isPlaying) Icons.Filled.Pause else AppIcons.play,
                        contentDescription = if (state.isPlaying) "暂停" else "播放",
                        tint = Color.White
                    )
                }
                IconButton(onClick = onSeekForward) {
                    Icon(Icons.Filled.Forward10, contentDescription = "前进10秒", tint = Color.White)
                }
                IconButton(onClick = onNext) {
                    Icon(Icons.Filled.SkipNext, contentDescription = "下一个", tint = Color.White)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // The caller cycles the speed and the play mode; these labels only show the
                // current values.
                TextButton(onClick = onNextSpeed) { Text("${formatSpeed(state.speed)}x") }
                TextButton(onClick = onCyclePlayMode) { Text(state.playMode.label) }
            }
        }
    }
}

/**
 * 播放页收起时显示在底栏上方的迷你播放条：点条本身展开。
 */
@Composable
fun MiniPlayerBar(
    state: PlayerController.PlayerUiState,
    onExpand: () -> Unit,
    onTogglePlay: () -> Unit,
    onClose: () -> Unit,
) {
    // The whole surface expands the player on tap. The two IconButtons take their own clicks
    // first, so playing, pausing or closing doesn't also expand it.
    Surface(
        tonalElevation = 3.dp,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onExpand)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Uses the same video-or-audio icon rule as the library rows, made smaller to fit the
            // bar.
            Icon(
                imageVector = if (state.isVideo) AppIcons.movie else AppIcons.musicNote,
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets a long title end in an ellipsis instead of pushing the buttons off
            // the bar.
            Text(
                text = state.currentTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = onTogglePlay) {
                Icon(
                    imageVector = if (state.isPlaying) Icons.Filled.Pause else AppIcons.play,
                    contentDescription = if (state.isPlaying) "暂停" else "播放"
                )
            }
            IconButton(onClick = onClose) {
                Icon(AppIcons.close, contentDescription = "关闭")
            }
        }
    }
}

/** 进入/退出全屏：隐藏或恢复状态栏和导航栏，从屏幕边缘滑动可临时唤出。 */
fun setFullscreen(activity: Activity, fullscreen: Boolean) {
    val window = activity.window
    // The controller works on the window's decor view, which is where the system bars are
    // controlled.
    val controller = WindowInsetsControllerCompat(window, window.decorView)
    // In fullscreen the decor no longer fits system windows, so content is laid out under where
    // the bars were. Leaving fullscreen restores the inset-aware layout.
    WindowCompat.setDecorFitsSystemWindows(window, !fullscreen)
    if (fullscreen) {
        // Bars swiped in while hidden appear only for a while and then hide again, without leaving
        // fullscreen.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    } else {
        // Showing the bars leaves the swipe behaviour as it was; that behaviour only matters while
        // the bars are hidden.
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
}

/** 1.0f gives "1.0", 1.25f gives "1.25". */
private fun formatSpeed(speed: Float): String =
    if (speed * 10 % 1 == 0f) String.format(Locale.US, "%.1f", speed) else speed.toString()
