/*
 * Runs the cloud tab against a live WebDAV server in one long scenario. It saves a server through
 * the dialog, tests the connection with the right and a wrong password, browses folders, and stars
 * and reopens a favourite. It then adds a remote video to a playlist, plays a folder, and finally
 * deletes the server. State is read from the UI, the activity's CloudViewModel, the player
 * controller and the database, and each is waited on because saves, listings and playback settle
 * asynchronously. The steps depend on each other, so their order must be kept.
 */
package com.nornenix.player.cloud

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nornenix.player.MainActivity
import com.nornenix.player.PlayerApp
import com.nornenix.player.data.db.entities.PlaylistEntity
import com.nornenix.player.host.AppHost
import com.nornenix.player.ui.cloud.CloudViewModel
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 10–14 through the 网盘 tab against a real WebDAV server (rclone). */
@RunWith(AndroidJUnit4::class)
class CloudScreenTest {
    /**
     * Outermost, so the server is up before the app and the activity start and is stopped after
     * them.
     */
    @get:Rule(order = 0) val dav = RcloneWebDav()
    @get:Rule(order = 1) val host = AppHost()
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Waits with the main looper idled, so flows collected on Main have delivered. */
    private fun until(ms: Long = 5_000, condition: () -> Boolean) = compose.waitUntil(ms) { compose.waitForIdle(); condition() }

    /**
     * singleOrNull is null unless exactly one server is saved, so the wait also requires that no
     * duplicate entry was created.
     */
    private fun waitForPassword(vm: CloudViewModel, password: String) = until { vm.servers.value.singleOrNull()?.password == password }

    private fun setPassword(password: String) {
        compose.onNodeWithText("编辑").performClick()
        // The edit dialog's field is found by its label "密码" and cleared before the new text goes
        // in.
        compose.onNodeWithText("密码").performTextClearance()
        compose.onNodeWithText("密码").performTextInput(password)
        compose.onNodeWithText("保存").performClick()
    }

    /**
     * Goes through the dispatcher on the UI thread, so the screen's own back handlers decide what
     * closes.
     */
    private fun pressBack() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * The multi-argument URI constructor percent-encodes the path and toASCIIString also encodes
     * its non-ASCII characters, so the space in "/Movies/01 开场.mp4" becomes %20; saved URIs and
     * media ids are compared in this form.
     */
    private fun urlOf(path: String) = URI("http", null, "127.0.0.1", dav.port, path, null, null).toASCIIString()

    @Test
    fun serversBrowseFavouritesPlayAndAddToPlaylist() {
        val container = (compose.activity.application as PlayerApp).container
        // A playlist must exist before the add-to-playlist dialog opens; it is deleted again at
        // the end because the database outlives the test.
        val playlistId = runBlocking { container.database.playlistDao().insert(PlaylistEntity(name = "云端片单")) }
        until(10_000) { container.playerController.uiState.value.connected }
        compose.onNodeWithText("网盘").performClick()
        // Taken from the activity's provider; the assertions on it hold only if the screen uses
        // this same instance.
        val vm = ViewModelProvider(compose.activity)[CloudViewModel::class.java]

        // 10: add through the dialog, test it; a wrong password gives the 401 message
        compose.onNodeWithContentDescription("添加服务器").performClick()
        compose.onNodeWithText("名称").performTextInput("家里 NAS")
        compose.onNodeWithText("地址").performTextInput(dav.baseUrl)
        compose.onNodeWithText("用户名").performTextInput(RcloneWebDav.USER)
        compose.onNodeWithText("密码").performTextInput(RcloneWebDav.PASS)
        compose.onNodeWithText("保存").performClick()
        // Waiting for the saved password keeps the connection test from running against the
        // previous entry.
        waitForPassword(vm, RcloneWebDav.PASS)
        compose.onNodeWithText("测试连接").performClick()
        waitFor("连接成功")
        setPassword("wrong")
        waitForPassword(vm, "wrong")
        compose.onNodeWithText("测试连接").performClick()
        waitFor("401", substring = true)
        setPassword(RcloneWebDav.PASS)
        waitForPassword(vm, RcloneWebDav.PASS)

        // closing the browser while its folder loads keeps it closed when the listing arrives
        compose.runOnUiThread { vm.openServer(vm.servers.value.single()); vm.closeBrowser() }
        // For about two seconds, the browser must stay closed even after the listing returns.
        repeat(20) { Thread.sleep(100); compose.waitForIdle(); assertNull(vm.browsing.value) }

        // 11: open, enter Movies (the text file is listed and plays nothing), 上一级
        compose.onNodeWithText("家里 NAS").performClick()
        waitFor("Music")
        compose.onNodeWithText("Movies").performClick()
        waitFor(RcloneWebDav.TEXT)
        // Tapping the text file must start nothing; the queue size checked further down is still
        // 0.
        compose.onNodeWithText(RcloneWebDav.TEXT).performClick()
        compose.onNodeWithContentDescription("上一级").performClick()
        waitFor("Music")

        // 12: star Movies (shown filled), system back closes the browser at the root, open it from the favourites
        compose.onAllNodes(hasContentDescription("收藏"))[0].performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("取消收藏")).fetchSemanticsNodes().size == 1 }
        // At the browser's root, back closes the browser and returns to the server list, where the
        // favourite Movies is then opened.
        pressBack()
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("添加服务器")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Movies").performClick()
        waitFor(RcloneWebDav.VIDEO_2)
        assertEquals(0, container.playerController.uiState.value.queueSize)

        // 14: add the first video to the playlist
        compose.onAllNodes(hasContentDescription("加入播放列表"))[0].performClick()
        // The dialog labels each playlist with its item count, which is 0 here.
        compose.onNodeWithText("云端片单（0）").performClick()
        // Polls the database directly, because the write is not tied to any UI change.
        until(10_000) { runBlocking { container.database.playlistItemDao().getByPlaylist(playlistId) }.isNotEmpty() }
        val added = runBlocking { container.database.playlistItemDao().getByPlaylist(playlistId) }.single()
        assertEquals(RcloneWebDav.VIDEO_1 to urlOf("/Movies/${RcloneWebDav.VIDEO_1}"), added.title to added.uri)

        // 13: tap the second video: the folder's two videos from index 1, streamed with the credentials
        compose.onNodeWithText(RcloneWebDav.VIDEO_2).performClick()
        val controller = container.playerController
        until(20_000) { controller.uiState.value.playbackState == Player.STATE_READY }
        val state = controller.uiState.value
        // Tapping the second video queues the folder's two videos, without the text file, and
        // starts at index 1.
        assertEquals(listOf(2, 1), listOf(state.queueSize, state.currentIndex))
        val media = controller.mediaController()!!
        assertEquals(
            listOf(urlOf("/Movies/${RcloneWebDav.VIDEO_1}"), urlOf("/Movies/${RcloneWebDav.VIDEO_2}")),
            (0 until media.mediaItemCount).map { media.getMediaItemAt(it).mediaId }
        )
        // The reported duration must be within 100 ms of 30 000 ms, so the media really loaded.
        assertEquals(30_000.0, state.durationMs.toDouble(), 100.0)

        // 10: back to the server list (closing the player first if it covers it), delete: its favourite is gone
        repeat(4) {
            // There are up to four back presses, each made only while the server list is hidden,
            // so an open player and the browser both close without overshooting.
            if (compose.onAllNodes(hasContentDescription("添加服务器")).fetchSemanticsNodes().isEmpty()) pressBack()
            compose.waitForIdle()
        }
        compose.onNodeWithText("Movies").assertExists()
        // Deleting the server also removes its favourite Movies from the list and leaves no remote
        // source rows.
        compose.onNodeWithText("删除").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Movies")).fetchSemanticsNodes().isEmpty() }
        assertEquals(0, runBlocking { container.database.remoteSourceDao().getAll() }.size)
        runBlocking { container.database.playlistDao().deleteById(playlistId) }
    }
}
