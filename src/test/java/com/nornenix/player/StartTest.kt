package com.nornenix.player

import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nornenix.player.data.db.AppDatabase
import com.nornenix.player.host.AppHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 1: the app opens on 媒体库, each tab opens its own screen, the controller connects. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnLibraryAndEachTabOpensItsScreen() {
        val controller = (compose.activity.application as PlayerApp).container.playerController
        compose.onNode(hasText("本地媒体")).assertExists()
        val screens = listOf("播放列表" to "导入文件夹", "网盘" to "添加服务器", "本网" to "在线影音", "设置" to "清空播放历史", "媒体库" to "本地媒体")
        for ((tab, mark) in screens) {
            compose.onNode(hasText(tab) and hasClickAction()).performClick()
            compose.onNode(hasText(mark) or hasContentDescription(mark), useUnmergedTree = true).assertExists()
        }
        compose.waitUntil(10_000) { compose.waitForIdle(); controller.uiState.value.connected }
    }
}

/** Job 1 after an update: the database that an older version (3) left opens at the current one. */
@RunWith(AndroidJUnit4::class)
class StartAfterUpdateTest {
    @get:Rule val host = AppHost()

    @Test
    fun opensTheDatabaseThatAnOlderVersionLeft() {
        val app = host.app as PlayerApp
        // The start opens the database; then that process ends and the update leaves the file at 3.
        runBlocking { app.container.database.playlistDao().getAll() }
        app.container.database.close()
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val file = app.getDatabasePath("player_app.db").path
        SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READWRITE).use { it.version = 3 }
        // The next start opens it.
        assertEquals(0, runBlocking { AppDatabase.get(app).playlistDao().getAll() }.size)
    }
}
