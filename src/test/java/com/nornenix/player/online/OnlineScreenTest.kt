/*
 * Drives MainActivity's 本网 screen through Compose test actions against PlatformsStub's shared
 * catalogue. It checks that pasted share text either produces an error message or resolves to a
 * title the player controller then plays. It also checks that downloads can be cancelled, fail, be
 * retried, be cleared and be played. Each step pastes into the one text field and clicks a button
 * through paste, then polls with until or waitFor, both of which idle the main looper between
 * checks. The shared stub keeps its throttle between tests, so the After hook sets it back to
 * zero.
 */
package com.nornenix.player.online

import android.Manifest
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nornenix.player.MainActivity
import com.nornenix.player.PlayerApp
import com.nornenix.player.data.download.DownloadTask
import com.nornenix.player.data.extract.WechatChannelsExtractor
import com.nornenix.player.host.AppHost
import com.nornenix.player.stubs.PlatformsStub
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** 本网页：粘贴分享文字解析播放（job 15）与下载任务（job 16），对着平台替身。 */
@RunWith(AndroidJUnit4::class)
class OnlineScreenTest {
    /**
     * Order 0 runs AppHost's before ahead of the compose rule's activity launch, so
     * PlaybackService is bound and the stubs are installed when MainActivity starts.
     */
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, not a stored value: the activity, and through it the application's container,
     * exists only once the compose rule has launched it.
     */
    private val container get() = (compose.activity.application as PlayerApp).container
    /**
     * clip and song are read from the shared catalogue on every access; clip is used both for
     * playback and for the completed downloads.
     */
    private val clip get() = platforms.catalogue[0]
    private val song get() = platforms.catalogue[1]

    /**
     * performTextReplacement swaps the field's whole text, so an earlier paste never prefixes the
     * next one; onNode fails unless exactly one node can take text.
     */
    private fun paste(text: String, button: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        // The buttons may sit below the visible area once results or task rows appear, so each
        // click scrolls to its button first.
        compose.onNodeWithText(button).performScrollTo().performClick()
    }

    /** Waits with the main looper idled, so the view models' and the controller's work runs. */
    private fun until(ms: Long, condition: () -> Boolean) = compose.waitUntil(ms) { compose.waitForIdle(); condition() }

    /**
     * Substring matching lets prefixes such as 下载失败： and 已保存： match messages that carry details
     * after them.
     */
    private fun waitFor(text: String) = until(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** 打开「本网」，等播放控制器连上（如同用户看到界面时）。 */
    private fun openOnline() {
        until(10_000) { container.playerController.uiState.value.connected }
        compose.onNodeWithText("本网").performClick()
    }

    private val platforms get() = PlatformsStub.shared()

    /**
     * PlatformsStub.shared() is one instance for the JVM, so a throttle left at 8_000 by the
     * download test would slow every later test; 0 is also the value the download test uses for
     * full speed.
     */
    @After fun unthrottle() { platforms.throttleBytesPerSecond = 0 }

    /**
     * This is a snapshot of the repository's StateFlow, so the callers read it again inside until
     * rather than keeping a list.
     */
    private fun tasks() = container.downloadRepository.tasks.value

    @Test
    fun pastedShareTextShowsItsTitleAndPlays() {
        openOnline()
        // An unrecognised host gets the list of supported platforms back instead of a parse.
        paste("看看这个 https://example.com/v/123", "解析并播放")
        waitFor("无法识别的链接，目前支持：小红书、快手、微信视频号、抖音、哔哩哔哩、X（推特）、YouTube")
        // A recognised platform whose extractor cannot handle the link shows
        // WechatChannelsExtractor's own message.
        paste("https://channels.weixin.qq.com/web/pages/feed?eid=stub", "解析并播放")
        waitFor(WechatChannelsExtractor.UNSUPPORTED_MESSAGE)

        // shareTexts maps a platform label to that platform's share text for the item; getValue
        // throws if the label is missing.
        paste(platforms.shareTexts(clip).getValue("抖音"), "解析并播放")
        waitFor(clip.title)
        val controller = container.playerController
        // The title can appear before the controller switches items, so the test polls for the
        // resolved play URL rather than reading it once.
        until(10_000) { controller.uiState.value.currentUri.startsWith("https://aweme.snssdk.com/aweme/v1/play/") }
        assertEquals(clip.title, controller.uiState.value.currentTitle)
    }

    @Test
    fun downloadsCancelRetryClearAndPlay() {
        openOnline()
        // A slow body is cancelled mid-way: 已取消, and no partial file is left.
        platforms.throttleBytesPerSecond = 8_000
        paste(platforms.shareTexts(song).getValue("哔哩哔哩"), "下载到本地")
        // Waiting for RUNNING with downloadedBytes above zero makes the cancel land mid-body; at
        // 8_000 bytes per second the body stays in flight long enough to do that.
        until(15_000) { tasks().any { it.state == DownloadTask.State.RUNNING && it.downloadedBytes > 0 } }
        compose.onNodeWithContentDescription("取消").performScrollTo().performClick()
        waitFor("已取消")
        // single() also asserts that the cancelled task is still the only entry in the list.
        val canceled = tasks().single()
        assertFalse(savedFile(canceled).exists())

        // A dropped connection fails the task; 重试 completes it with the served bytes.
        platforms.throttleBytesPerSecond = 0
        // Only the next stream is dropped, so the retry that follows receives the full body at the
        // unthrottled speed.
        platforms.dropNextStream()
        paste(platforms.shareTexts(clip).getValue("哔哩哔哩"), "下载到本地")
        waitFor("下载失败：")
        compose.onNodeWithText("重试").performScrollTo().performClick()
        waitFor("已保存：")
        // The cancelled task remains in the list beside this one, so the test picks the DONE entry
        // instead of calling single().
        val done = tasks().first { it.state == DownloadTask.State.DONE }
        // The bytes are read back through the content resolver and compared one by one with what
        // the stub served for clip.
        assertArrayEquals(clip.bytes, readSaved(done))

        compose.onNodeWithText("清理已完成/失败").performScrollTo().performClick()
        // The list ends empty, so the clear removes the cancelled task as well as the done one.
        until(5_000) { tasks().isEmpty() }
        // With no tasks left, no 下载任务 heading remains on the screen.
        assertTrue(compose.onAllNodesWithText("下载任务", substring = true).fetchSemanticsNodes().isEmpty())

        // A finished task plays its saved file when tapped.
        paste(platforms.shareTexts(clip).getValue("哔哩哔哩"), "下载到本地")
        waitFor("已保存：")
        compose.onNodeWithText("已保存：", substring = true).performScrollTo().performClick()
        // After the clear this new download is the only task, and its playableUri is the exact URI
        // the controller should play.
        val saved = tasks().single().playableUri
        until(10_000) { container.playerController.uiState.value.currentUri == saved }
        assertEquals(clip.title, container.playerController.uiState.value.currentTitle)

        // The saved files are in the device's media database: 媒体库 lists them beside its two samples.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        // Without these grants 媒体库 shows its permission button instead of the scan.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO)
        // Requiring a click action picks the tab itself rather than other nodes with the same
        // text.
        compose.onNode(hasText("媒体库") and hasClickAction()).performClick()
        // Four videos means two saved files besides the two samples: the cancelled download left
        // none, so both come from clip's completed downloads, and clearing the task list did not
        // remove them.
        waitFor("视频（4）")
    }

    /**
     * openInputStream's result is forced with !!, so a URI the resolver cannot open fails the test
     * at this point.
     */
    private fun readSaved(task: DownloadTask): ByteArray = Uri.parse(task.playableUri).let { uri ->
        compose.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    /** Where DownloadOutput's app-files fallback writes this task. */
    private fun savedFile(task: DownloadTask) = java.io.File(
        java.io.File(compose.activity.getExternalFilesDir(if (task.isVideo) "Movies" else "Music"), "播放器"),
        task.fileName,
    )
}
