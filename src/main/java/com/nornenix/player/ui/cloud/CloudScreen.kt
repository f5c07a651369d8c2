package com.nornenix.player.ui.cloud

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.nornenix.player.model.MediaModel
import com.nornenix.player.ui.playlist.PlaylistViewModel

@Composable
fun CloudScreen(
    vm: CloudViewModel,
    playlistVm: PlaylistViewModel,
    onPlay: (List<MediaModel>, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Text("网盘", modifier)
}
