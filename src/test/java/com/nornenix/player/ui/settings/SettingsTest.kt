/*
 * Changes options on the 设置 screen and checks three effects. The options reach the stored
 * settings. The next playback starts at the chosen speed, and the player screen leaves
 * keepScreenOn off. Clearing history asks for confirmation: 取消 keeps the rows and 清空 removes them.
 * The main looper is paused as in PlayerTest, so waitFor advances the clock in 10 ms steps with
 * short real sleeps, letting DataStore and Room finish on their own threads. The settings getter
 * reads settingsFlow's first value on every access, so each poll sees the current store.
 */
package com.nornenix.player.ui.settings

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.media3.common.Player
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nornenix.player.MainActivity
import com.nornenix.player.stepClock
import com.nornenix.player.PlayerApp
import com.nornenix.player.data.db.entities.PlaybackHistory
import com.nornenix.player.host.AppHost
import com.nornenix.player.model.MediaModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.LooperMode
import java.io.File

@RunWith(AndroidJUnit4::class)
@LooperMode(LooperMode.Mode.PAUSED)
class SettingsTest {
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val container get() = (compose.activity.application as PlayerApp).container
    private val settings get() = runBlocking { container.settingsRepository.settingsFlow.first() }
    private val historyDao get() = container.database.playbackHistoryDao()

    @Test
    fun speedAndKeepScreenOnReachTheNextPlaybackAndClearingEmptiesHistory() {
        val file = File("../stubs/media/audio.m4a").absoluteFile
        val item = MediaModel("local://${file.path}", "示例音频", MediaModel.MediaType.AUDIO, MediaModel.SourceType.LOCAL, Uri.fromFile(file).toString())
        // A seeded history row gives the clear step something to remove and the cancel step
        // something to keep.
        runBlocking { historyDao.save(PlaybackHistory(mediaKey = item.key, sourceType = "LOCAL", title = item.title, durationMs = 12_000, positionMs = 3_000)) }

        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("1.5x").performClick()
        // The change is written asynchronously, so the test polls the store instead of reading it
        // once.
        waitFor { settings.defaultSpeed == 1.5f }
        // onNode requires exactly one toggleable node on the screen; the wait that follows shows
        // it is the keep-screen-on switch.
        compose.onNode(isToggleable()).performClick()
        waitFor { !settings.keepScreenOn }

        // The next playback starts at the stored speed; the player screen leaves the screen free.
        waitFor { container.playerController.uiState.value.connected }
        compose.runOnUiThread { container.playerController.playQueue(listOf(item), 0) }
        waitFor { container.playerController.mediaController()!!.playbackState == Player.STATE_READY }
        // The speed comes from the stored default of 1.5, since no speed control on the player was
        // touched.
        assertEquals(1.5f, container.playerController.mediaController()!!.playbackParameters.speed)
        compose.onNodeWithText("示例音频").performClick()
        compose.onNodeWithContentDescription("前进10秒").assertExists()
        // With the setting off, the opened player screen leaves keepScreenOn false, unlike the
        // default in PlayerTest.
        assertFalse(composeView().keepScreenOn)
        compose.onNodeWithContentDescription("返回").performClick()

        compose.onNodeWithText("清空播放历史").performScrollTo().performClick()
        compose.onNodeWithText("取消").performClick()
        // 取消 closes the dialog and the seeded row remains.
        assertTrue(runBlocking { historyDao.recentFlow().first() }.isNotEmpty())
        compose.onNodeWithText("清空播放历史").performScrollTo().performClick()
        compose.onNodeWithText("清空").performClick()
        // After 清空 the deletion runs on a database thread, so the empty list is polled for.
        waitFor { runBlocking { historyDao.recentFlow().first() }.isEmpty() }
    }

    /** LocalView of AppRoot: the AndroidComposeView inside setContent's ComposeView. */
    private fun composeView(): View =
        (compose.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)

    /** Steps the clock in 10 ms steps until [done]; DataStore and database threads run meanwhile. */
    private fun waitFor(done: () -> Boolean) {
        // Up to 300 rounds of a 10 ms clock step, an idle and a 2 ms sleep; the final assertTrue
        // fails the test if the condition never came true.
        repeat(300) {
            if (done()) return
            stepClock(10)
            compose.waitForIdle()
            Thread.sleep(2)
        }
        assertTrue(done())
    }
}
