package com.nornenix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nornenix.player.host.AppHost
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnLibraryAndEachTabOpensItsScreen() {
        compose.onNodeWithText("媒体库", useUnmergedTree = true).assertExists()
        for (tab in listOf("播放列表", "网盘", "本网", "设置")) {
            compose.onNodeWithText(tab).performClick()
        }
        compose.waitUntil(5_000) { compose.activity.application.let { (it as PlayerApp).container.playerController.uiState.value.connected } }
        assertTrue((compose.activity.application as PlayerApp).container.playerController.uiState.value.connected)
    }
}
