/*
 * Drives the playlist screens end to end under Robolectric. Sample media are copied into a
 * temporary folder, FolderDocumentsProvider serves that folder as document storage, and the system
 * pickers are answered through the activity's shadow. The open playlist's rows are read back by
 * their media titles. Each step waits for the UI or the player controller's uiState to settle
 * before the next one, because imports, database writes and playback finish asynchronously. The
 * three tests cover creating, renaming and deleting a playlist, a recursive folder import, and
 * manual edits, sorting and playback.
 */
package com.nornenix.player

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nornenix.player.host.AppHost
import com.nornenix.player.stubs.FolderDocumentsProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(AndroidJUnit4::class)
class PlaylistTest {
    /**
     * AppHost runs outermost, so the app exists before the compose rule launches MainActivity; the
     * temporary folder is set up last, inside both.
     */
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule(order = 2) val tmp = TemporaryFolder()

    private val video = File("../stubs/media/video.mp4")
    private val audio = File("../stubs/media/audio.m4a")
    private val player get() = (compose.activity.application as PlayerApp).container.playerController

    /** A folder under the document storage's root holding copies of the sample media. */
    private fun media(vararg paths: String) = paths.forEach { p ->
        File(tmp.root, p).also { it.parentFile!!.mkdirs() }.let { (if (p.endsWith(".m4a")) audio else video).copyTo(it) }
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Polls for up to 5 s until some node's text equals the given text exactly; waitUntil throws
     * when the time runs out.
     */
    private fun waitText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Answers the system picker the last click opened, as the system would. */
    private fun answerPicker(data: Intent) {
        // The first idle lets the click's startActivityForResult be recorded by the shadow before
        // it is taken.
        compose.waitForIdle()
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        // Delivers RESULT_OK with the given data for the pending request; the second idle lets the
        // import it triggers reach the UI.
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        compose.waitForIdle()
    }

    private fun pickTree(path: String) = answerPicker(Intent().setData(FolderDocumentsProvider.treeUri(path)))

    /** The media titles of the open playlist's rows, top to bottom. */
    private fun titles(): List<String> = compose.onAllNodes(
        SemanticsMatcher("media title") { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { Regex(".+\\.(mp4|m4a)").matches(it.text) } == true
        }, useUnmergedTree = true
    ).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text }

    /**
     * runCatching swallows the timeout, so a mismatch fails on assertEquals, which shows both
     * lists; the count label is then awaited too, e.g. "3 项" for three rows.
     */
    private fun waitTitles(expected: List<String>) {
        runCatching { compose.waitUntil(5_000) { titles() == expected } }
        assertEquals(expected, titles())
        waitText("${expected.size} 项")
    }

    /**
     * Opens the overflow button described "更多", then picks the menu entry by its text.
     */
    private fun menu(entry: String) {
        // The app's database outlives one test, so a name may already be listed before the detail opens.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("更多").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("更多").performClick()
        click(entry)
    }

    /**
     * The row number indexes the nodes carrying that description in tree order, which the tests
     * treat as row order, so row 2 is the third row.
     */
    private fun rowButton(description: String, row: Int) =
        compose.onAllNodesWithContentDescription(description)[row].performClick()

    /**
     * Both the title and the queue index must match, so the same name at another queue position
     * does not count.
     */
    private fun waitPlaying(title: String, index: Int) {
        compose.waitUntil(5_000) { player.uiState.value.let { it.currentTitle == title && it.currentIndex == index } }
    }

    @Test
    fun createRenameAndDeleteAPlaylist() {
        // Confirming the new-playlist dialog without typing gives the name "我的播放列表", which the
        // next step waits for.
        click("播放列表")
        click("新建")
        click("确定")
        waitText("我的播放列表")
        menu("编辑信息")
        // The dialog has a single editable field, so hasSetTextAction finds it without a label.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("旅行")
        click("确定")
        waitText("旅行")
        compose.onNodeWithContentDescription("返回").performClick()
        // Back on the list, the renamed playlist shows "0 项" because nothing was added.
        waitText("0 项")
        click("旅行")
        menu("删除歌单")
        // Deleting returns to the list, where the name must disappear while "新建" stays.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("旅行").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("新建").assertExists()
    }

    @Test
    fun importFolderThenPlayFromTheThirdRow() {
        // Media sit at three depths next to a non-media file and an empty folder, so the import
        // must recurse, skip notes.txt, and report the empty folder.
        media("Trip/a.mp4", "Trip/sub/b.m4a", "Trip/sub/deeper/c.mp4")
        File(tmp.root, "Trip/notes.txt").writeText("不是媒体")
        File(tmp.root, "Empty").mkdirs()
        // The provider is installed over tmp.root before any picker is answered, and the test
        // waits for the controller to connect so that playback can start later.
        FolderDocumentsProvider.install(compose.activity, tmp.root)
        compose.waitUntil(5_000) { player.uiState.value.connected }
        click("播放列表")

        click("导入文件夹")
        pickTree("Empty")
        waitText("该文件夹下没有找到可播放的音视频文件")
        click("确定")

        click("导入文件夹")
        pickTree("Trip")
        // The rows come out as a.mp4, b.m4a, c.mp4, and the new playlist is named after the picked
        // folder, Trip.
        waitTitles(listOf("a.mp4", "b.m4a", "c.mp4"))
        compose.onNodeWithText("Trip").assertExists()

        // Tapping the third row queues all three rows and starts at index 2.
        compose.onNodeWithText("c.mp4", useUnmergedTree = true).performClick()
        waitPlaying("c.mp4", 2)
        assertEquals(3, player.uiState.value.queueSize)
    }

    @Test
    fun editAPlaylistThenPlayAll() {
        // Two loose files and a folder holding two more, so files and a folder both end up in one
        // playlist.
        media("x.mp4", "y.m4a", "More/a.mp4", "More/c.m4a")
        FolderDocumentsProvider.install(compose.activity, tmp.root)
        compose.waitUntil(5_000) { player.uiState.value.connected }
        click("播放列表")
        click("新建")
        click("确定")
        waitText("我的播放列表")

        menu("添加文件")
        // Both documents travel in one ClipData, as a multi-select picker returns them.
        answerPicker(Intent().apply {
            clipData = ClipData.newRawUri("", FolderDocumentsProvider.documentUri("x.mp4"))
                .apply { addItem(ClipData.Item(FolderDocumentsProvider.documentUri("y.m4a"))) }
        })
        waitTitles(listOf("x.mp4", "y.m4a"))
        menu("添加文件夹")
        pickTree("More")
        // The folder's two items are appended after the existing rows.
        waitTitles(listOf("x.mp4", "y.m4a", "a.mp4", "c.m4a"))

        menu("文件排序")
        click("标题")
        click("降序")
        click("确定")
        // Descending by title gives y, x, c, a.
        waitTitles(listOf("y.m4a", "x.mp4", "c.m4a", "a.mp4"))

        // Row 2 is c.m4a; moving it up swaps it with x.mp4.
        rowButton("上移", 2)
        waitTitles(listOf("y.m4a", "c.m4a", "x.mp4", "a.mp4"))

        // 拖动末行的手柄到顶部
        val handle = compose.onAllNodesWithContentDescription("拖动排序", useUnmergedTree = true)[3]
        handle.performTouchInput {
            down(center)
            // The total travel is three rows of 64 dp plus the touch slop, split into six equal
            // moves, so the drag clears the slop and then covers three row heights, taking the
            // last row to the top.
            val step = (64.dp.toPx() * 3 + viewConfiguration.touchSlop) / 6
            repeat(6) { moveBy(Offset(0f, -step)) }
            up()
        }
        waitTitles(listOf("a.mp4", "y.m4a", "c.m4a", "x.mp4"))

        // Row 1 is y.m4a.
        rowButton("移除", 1)
        waitTitles(listOf("a.mp4", "c.m4a", "x.mp4"))

        compose.onNodeWithContentDescription("返回").performClick()
        // The list's count reflects the removal, and reopening the playlist checks that the edited
        // order was kept.
        waitText("3 项")
        click("我的播放列表")
        waitTitles(listOf("a.mp4", "c.m4a", "x.mp4"))

        // Play all starts the queue at the first row.
        click("播放全部")
        waitPlaying("a.mp4", 0)
        assertEquals(3, player.uiState.value.queueSize)
    }
}
