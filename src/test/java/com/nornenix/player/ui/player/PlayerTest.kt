/*
 * Plays media through the app's player controller and player screen with Robolectric's main looper
 * paused, so media time advances only when step moves the clock. Two files under ../stubs/media
 * form the queues: a 30 s video and a 12 s audio. Each test calls start, which waits for the
 * connection, leaves 媒体库 through 网盘, queues the items and waits until the first one is READY and
 * playing. History rows are seeded and read directly through the DAO with runBlocking, while
 * waitFor mixes 10 ms clock steps with short real sleeps so database threads can finish.
 */
package com.nornenix.player.ui.player

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nornenix.player.MainActivity
import com.nornenix.player.stepClock
import com.nornenix.player.PlayerApp
import com.nornenix.player.data.db.entities.PlaybackHistory
import com.nornenix.player.host.AppHost
import com.nornenix.player.model.MediaModel
import com.nornenix.player.util.MediaKeyUtil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import java.io.File

/**
 * In PAUSED mode the main looper runs only what stepClock or the idle calls release, which keeps
 * playback positions exact relative to the steps.
 */
@RunWith(AndroidJUnit4::class)
@LooperMode(LooperMode.Mode.PAUSED)
class PlayerTest {
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val container get() = (compose.activity.application as PlayerApp).container
    private val player get() = container.playerController
    /**
     * The !! fails if the controller has not connected yet; every use comes after start.
     */
    private val controller get() = player.mediaController()!!
    /**
     * Keys come from MediaKeyUtil over the absolute path, the same keys the player stores history
     * under.
     */
    private val video = media("video.mp4", "示例视频", MediaModel.MediaType.VIDEO)
    private val audio = media("audio.m4a", "示例音频", MediaModel.MediaType.AUDIO)

    @Test
    fun queueReachesReadyMovesWithTheClockSavesOnPauseAndGoesNext() {
        start(listOf(video, audio))
        assertEquals(30_000L, controller.duration)
        // Both tracks have a decoder: with none, READY and a moving position come anyway.
        assertTrue(controller.currentTracks.isTypeSelected(C.TRACK_TYPE_AUDIO) && controller.currentTracks.isTypeSelected(C.TRACK_TYPE_VIDEO))
        val before = controller.currentPosition
        step(2_000)
        assertTrue(controller.isPlaying)
        // Two seconds of clock move the position by 2_000 ms, give or take 150 ms.
        assertEquals(2_000.0, (controller.currentPosition - before).toDouble(), 150.0)
        // Every 5 s of play store the position, with no pause needed.
        step(3_500)
        // By now about 100 + 2_000 + 3_500 = 5_600 ms have played, so at least one 5 s save has
        // happened, with a position of at least 4_500.
        assertTrue(waitFor { history(video.key) }.positionMs >= 4_500)

        player.togglePlayPause()
        step(100)
        val paused = controller.currentPosition
        // The controller's estimate may run a frame or two ahead of the session's own position.
        val row = waitFor { history(video.key)?.takeIf { Math.abs(it.positionMs - paused) < 100 } }
        assertEquals(30_000L, row.durationMs)
        step(1_000)
        // With playback paused, a 1 s clock step leaves the position unchanged.
        assertEquals(paused, controller.currentPosition)

        player.togglePlayPause()
        step(5_000)
        val left = controller.currentPosition
        // About 5.7 s had played at the pause, and 5 s more gives roughly 10.7 s, above 10_000.
        assertTrue(left > 10_000)
        player.next()
        step(200)
        // A duration of 12_000 confirms the audio item has loaded, not just that its title is
        // showing.
        waitFor { player.uiState.value.takeIf { it.currentTitle == "示例音频" && it.durationMs == 12_000L } }
        // Switching items saved the video's own position again: still one row for its key.
        assertEquals(1, runBlocking { container.database.playbackHistoryDao().recentFlow().first() }.count { it.mediaKey == video.key })
        assertEquals(left.toDouble(), history(video.key)!!.positionMs.toDouble(), 1_000.0)
    }

    @Test
    fun resumesFromTenSecondsWithTheNoticeButNotBelow() {
        // 11_000 is at or above the resume threshold, so playback resumes there; the audio's 8_000
        // is below it, so it later starts from 0.
        save(video, 11_000)
        save(audio, 8_000)
        start(listOf(video, audio))
        assertEquals(11_000L, player.uiState.value.resumedFromMs)
        assertTrue(controller.currentPosition >= 11_000)
        openPlayer()
        // 从头播放 seeks back to the start and the notice disappears afterwards.
        compose.onNodeWithText("从头播放").performClick()
        step(100)
        assertTrue(controller.currentPosition < 1_000)
        compose.onNodeWithText("从头播放").assertDoesNotExist()

        // A new start replaces the queue with the audio alone, which reports no resume and starts
        // near 0.
        start(listOf(audio))
        assertEquals(0L, player.uiState.value.resumedFromMs)
        assertTrue(controller.currentPosition < 1_000)
    }

    @Test
    fun playerScreenControlsReachTheController() {
        start(listOf(video, audio))
        openPlayer()
        // Under default settings the player screen keeps the display on; SettingsTest turns this
        // off.
        assertTrue(composeView().keepScreenOn)
        compose.onNodeWithText("0:30").assertExists()
        click("暂停")
        assertFalse(controller.isPlaying)
        // Seeks while paused, so the clock adds nothing to the jumps. The paused controller's estimate may
        // differ a little from the session's own position, where the jump starts.
        val at = host.playbackService.sessions.single().player.currentPosition
        click("前进10秒")
        val ahead = controller.currentPosition
        // Seeking while paused means the clock adds nothing, so each jump is exactly 10 s within a
        // 50 ms tolerance.
        assertTrue(ahead >= at + 10_000)
        click("后退10秒")
        assertEquals(ahead - 10_000.0, controller.currentPosition.toDouble(), 50.0)
        click("播放")
        assertTrue(controller.isPlaying)
        // Each tap on the speed label moves to the next speed: 1.0x becomes 1.25x, and tapping
        // 1.25x gives 1.5.
        compose.onNodeWithText("1.0x").performClick()
        compose.onNodeWithText("1.25x").performClick()
        step(100)
        assertEquals(1.5f, controller.playbackParameters.speed)
        // The mode label cycles the same way: 列表循环 to 单曲循环, then to shuffle shown as 随机播放, then
        // back to REPEAT_MODE_ALL.
        compose.onNodeWithText("列表循环").performClick()
        compose.onNodeWithText("单曲循环").performClick()
        step(100)
        assertTrue(controller.shuffleModeEnabled)
        compose.onNodeWithText("随机播放").assertExists()
        compose.onNodeWithText("随机播放").performClick()
        step(100)
        assertEquals(Player.REPEAT_MODE_ALL, controller.repeatMode)
        click("下一个")
        waitFor { player.uiState.value.takeIf { it.currentTitle == "示例音频" } }
        compose.onNodeWithText("0:12").assertExists()
        click("上一个")
        waitFor { player.uiState.value.takeIf { it.currentTitle == "示例视频" } }
        click("全屏")
        // Leaving fullscreen and then the player screen removes its controls and clears
        // keepScreenOn.
        click("返回")
        compose.onNodeWithContentDescription("前进10秒").assertDoesNotExist()
        assertFalse(composeView().keepScreenOn)
    }

    @Test
    fun backShowsTheMiniBarWhilePlaybackGoesOnAndCloseStopsIt() {
        start(listOf(video))
        openPlayer()
        // Back collapses the screen to the mini bar while the session keeps playing; 1 s of clock
        // moves the position by more than 800 ms.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        step(100)
        compose.onNodeWithContentDescription("前进10秒").assertDoesNotExist()
        val at = controller.currentPosition
        step(1_000)
        assertTrue(controller.currentPosition > at + 800)
        click("暂停")
        assertFalse(controller.isPlaying)
        click("播放")
        assertTrue(controller.isPlaying)
        click("关闭")
        // 关闭 empties the controller's queue, and the mini bar with the title disappears with it.
        assertEquals(0, controller.mediaItemCount)
        compose.onNodeWithText("示例视频").assertDoesNotExist()
        // The session's activity (its notification's target) opens the app.
        val opens = shadowOf(host.playbackService.sessions.single().sessionActivity).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component?.className)
    }

    private fun media(name: String, title: String, type: MediaModel.MediaType): MediaModel {
        // The path is relative to the working directory; absoluteFile makes both the key and the
        // file URI absolute.
        val file = File("../stubs/media/$name").absoluteFile
        return MediaModel(MediaKeyUtil.key(file.path), title, type, MediaModel.SourceType.LOCAL, Uri.fromFile(file).toString())
    }

    /** Plays the queue from its first item and waits until the controller is playing it. */
    private fun start(items: List<MediaModel>) {
        waitFor { player.uiState.value.takeIf { it.connected } }
        // Away from 媒体库, whose recent list shows the same titles as the mini bar.
        compose.onNode(hasText("网盘") and hasClickAction()).performClick()
        // The controller is called on the main thread, the thread its MediaController runs on.
        compose.runOnUiThread { player.playQueue(items, 0) }
        // The READY, playing and title conditions all must hold, so a state left over from an
        // earlier queue cannot satisfy the wait.
        waitFor { player.uiState.value.takeIf { it.playbackState == Player.STATE_READY && it.isPlaying && it.currentTitle == items[0].title } }
        step(100)
    }

    /** AppRoot opens the player from the mini bar: tapping its title expands it. */
    private fun openPlayer() {
        // The mini bar shows the current title; tapping it expands the player, whose 前进10秒 button
        // proves it opened.
        compose.onNodeWithText(player.uiState.value.currentTitle).performClick()
        step(100)
        compose.onNodeWithContentDescription("前进10秒").assertExists()
    }

    private fun click(description: String) {
        compose.onNodeWithContentDescription(description).performClick()
        step(100)
    }

    /** LocalView of AppRoot: the AndroidComposeView inside setContent's ComposeView. */
    private fun composeView(): View =
        (compose.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)

    private fun history(key: String) = runBlocking { container.database.playbackHistoryDao().getByKey(key) }

    /**
     * Every seeded row records a duration of 30_000, whichever item it is for.
     */
    private fun save(item: MediaModel, positionMs: Long) = runBlocking {
        container.database.playbackHistoryDao().save(
            PlaybackHistory(mediaKey = item.key, sourceType = "LOCAL", title = item.title, playUri = item.uri, durationMs = 30_000, positionMs = positionMs),
        )
    }

    /** Steps the clock until [value] gives non-null; database threads run in real time meanwhile. */
    private fun <T : Any> waitFor(value: () -> T?): T {
        // Up to 300 rounds of a 10 ms clock step and a 2 ms real sleep: about 3 s of simulated
        // time and at least 0.6 s of real time.
        repeat(300) {
            value()?.let { return it }
            step(10)
            Thread.sleep(2)
        }
        // One last check after the loop, so a value reached on the final step still counts; a
        // failure reports the controller's ui state.
        return value() ?: throw AssertionError("not reached; state ${player.uiState.value}")
    }

    private fun step(ms: Long) {
        // Moves the paused clock, then lets Compose settle so the UI reflects the new state before
        // the next assertion.
        stepClock(ms)
        compose.waitForIdle()
    }
}
