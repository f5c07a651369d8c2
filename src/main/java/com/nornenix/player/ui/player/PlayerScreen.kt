package com.nornenix.player.ui.player

import android.app.Activity
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.nornenix.player.player.PlayerController

@Composable
fun PlayerScreen(playerController: PlayerController, keepScreenOn: Boolean, onBack: () -> Unit) {
    Text("player")
}

@Composable
fun MiniPlayerBar(
    state: PlayerController.PlayerUiState,
    onExpand: () -> Unit,
    onTogglePlay: () -> Unit,
    onClose: () -> Unit,
) {
    Text(state.currentTitle)
}

fun setFullscreen(activity: Activity, fullscreen: Boolean) {}
