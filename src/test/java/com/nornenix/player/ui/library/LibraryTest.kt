/*
 * Checks MediaStore-backed 媒体库 screen over AppHost's media folder. The scan appears only after the
 * permission grant and lists videos, audio and folders with their duration and size. Tapping an
 * item queues its section from that item, repeated history saves of one key show once, and a
 * multi-selection becomes a new playlist. AppHost's rule runs first, so the service and media
 * store exist before MainActivity starts. until moves the main looper's clock 50 ms per poll so
 * delayed work fires, while waitText only polls the semantics tree.
 */
package com.nornenix.player.ui.library

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nornenix.player.MainActivity
import com.nornenix.player.PlayerApp
import com.nornenix.player.data.db.entities.PlaybackHistory
import com.nornenix.player.host.AppHost
import com.nornenix.player.ui.playlist.PlaylistViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The library over AppHost's default stand-in folder: Movies/a/video1.mp4, video2.mp4, Music/b/audio.m4a. */
@RunWith(AndroidJUnit4::class)
class LibraryTest {
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read on each use because the container belongs to the application of the activity the
     * compose rule launched.
     */
    private val container get() = (compose.activity.application as PlayerApp).container

    /** Waits with the main looper's clock moving, so delayed work (the controller's, Room's) runs. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) {
        // Each poll advances Robolectric's main looper clock by 50 ms; without this, posted delays
        // would never come due while the test waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    /**
     * Exact text match, so a title like a does not match longer labels that contain it.
     */
    private fun waitText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * onNode requires exactly one scrollable node; the lazy list only composes rows near the
     * viewport, so items must be scrolled into view before they can be found or asserted.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    /** Permission granted in settings earlier: leaving the tab and coming back checks it again. */
    private fun grantedAndShown() {
        // The grant changes nothing on screen by itself; leaving for 播放列表 and returning makes the
        // tab check the permissions again and scan.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO)
        compose.onNodeWithText("播放列表").performClick()
        compose.onNodeWithText("媒体库").performClick()
        waitText("video2")
    }

    @Test
    fun scanListsTheFolderOnlyAfterTheGrant() {
        // Before any grant, the tab offers 授予权限 and lists nothing.
        compose.onNodeWithText("授予权限").assertExists()
        compose.onNodeWithText("video1").assertDoesNotExist()

        compose.onNodeWithText("授予权限").performClick()
        // The system dialog's 允许: the permissions are granted and the answer goes back to the activity.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertTrue(Manifest.permission.READ_MEDIA_VIDEO in request.requestedPermissions)
        // The spread grants exactly what was requested, so nothing beyond the request is allowed.
        shadowOf(host.app).grantPermissions(*request.requestedPermissions)
        // Calling onRequestPermissionsResult by hand delivers the answer as the system would after
        // the dialog; the annotation silences its deprecation warning.
        @Suppress("DEPRECATION")
        compose.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        )

        // Once the scan has run, the grant button is gone and the rows appear.
        waitText("video2")
        compose.onNodeWithText("授予权限").assertDoesNotExist()
        scrollTo("视频（2）")
        compose.onNodeWithText("video1").assertExists()
        // Duration read from the file (30 s) and its size.
        assertTrue(compose.onAllNodesWithText("0:30 · 90.6 KB").fetchSemanticsNodes().isNotEmpty())
        scrollTo("audio")
        compose.onNodeWithText("音频（1）").assertExists()
        // The audio sample reads as 12 s and 25.7 KB, and is the single entry under 音频.
        compose.onNodeWithText("0:12 · 25.7 KB").assertExists()
        // Folders by their last segment; opening one lists its items.
        scrollTo("b")
        // Two folders, a and b, which are the last segments of Movies/a and Music/b.
        compose.onNodeWithText("文件夹（2）").assertExists()
        // At this scroll position video2 is not composed before folder a is opened; once a is
        // opened, its items are listed near the folder rows.
        compose.onNodeWithText("video2").assertDoesNotExist()
        compose.onNodeWithText("a").performClick()
        scrollTo("b")
        compose.onNodeWithText("video2").assertExists()

        // Refresh scans again, and the same listing comes back.
        compose.onNodeWithContentDescription("刷新").performClick()
        compose.waitForIdle()
        waitText("video2")
        scrollTo("视频（2）")
        compose.onNodeWithText("video1").assertExists()
    }

    @Test
    fun tapPlaysTheSectionFromThatItem() {
        grantedAndShown()
        val controller = container.playerController
        // The tap needs a connected controller to play into, so the test waits for that first.
        until { controller.uiState.value.connected }

        compose.onNodeWithText("video2").performClick()

        // video2 is the second of the two videos, so starting the video section's queue from it
        // gives index 1.
        until { controller.uiState.value.currentIndex == 1 }
        val state = controller.uiState.value
        // A queue of 2 holds the video section alone: the audio item is not added to it.
        assertEquals(2, state.queueSize)
        assertEquals("video2", state.currentTitle)
        // The actual key is the assertion message, so a failure shows which path was stored.
        assertTrue(state.currentKey, state.currentKey.endsWith("/Movies/a/video2.mp4"))
    }

    @Test
    fun recentListsEachKeyOnceAndOpensIt() {
        val dao = container.database.playbackHistoryDao()
        val key = "local:///sdcard/Movies/a/video2.mp4"
        fun save(pos: Long) = runBlocking {
            dao.save(PlaybackHistory(mediaKey = key, sourceType = "LOCAL", mediaType = "VIDEO", title = "旧片",
                playUri = "content://media/external/video/media/2", durationMs = 30_000, positionMs = pos))
        }
        save(11_000)
        // The second save of the same key replaces the first, so the recent list shows one entry
        // at 15 s, rendered as 播放到 0:15 / 0:30.
        save(15_000)

        waitText("最近播放")
        waitText("播放到 0:15 / 0:30")
        assertEquals(1, compose.onAllNodesWithText("旧片").fetchSemanticsNodes().size)

        val controller = container.playerController
        until { controller.uiState.value.connected }
        // No media permission is granted here, so the entry plays from its stored playUri and key,
        // not from a scan.
        compose.onNodeWithText("旧片").performClick()
        until { controller.uiState.value.currentKey == key }
    }

    @Test
    fun selectedItemsGoToANewPlaylist() {
        grantedAndShown()
        // A long click starts selection mode; after that a plain click on audio adds to the
        // selection instead of playing.
        compose.onNodeWithText("video1").performTouchInput { longClick() }
        scrollTo("audio")
        compose.onNodeWithText("audio").performClick()
        compose.onNodeWithText("已选 2 项").assertExists()

        compose.onNodeWithText("加入播放列表").performClick()
        compose.onNodeWithText("新建播放列表").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("旅行")
        compose.onNodeWithText("确定").performClick()

        // The activity's ViewModelProvider returns the same PlaylistViewModel instance the
        // playlist screen uses.
        val playlistVm = ViewModelProvider(compose.activity)[PlaylistViewModel::class.java]
        // The list is inserted before its items, so it may first show up with 0 items.
        until { playlistVm.playlists.value.any { it.name == "旅行" && it.itemCount == 2 } }
        val playlist = playlistVm.playlists.value.single { it.name == "旅行" }
        val items = runBlocking { container.database.playlistItemDao().getByPlaylist(playlist.id) }
        // Items keep the order they were selected in: video1 first, then audio.
        assertEquals(listOf("video1", "audio"), items.map { it.title })
        compose.onNodeWithText("本地媒体").assertExists()
    }
}
