package com.nornenix.player.ui.playlist

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.nornenix.player.model.MediaModel

@Composable
fun PlaylistScreen(
    vm: PlaylistViewModel,
    onPlay: (List<MediaModel>, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Text("播放列表", modifier)
}
