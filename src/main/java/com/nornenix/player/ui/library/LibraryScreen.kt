package com.nornenix.player.ui.library

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.nornenix.player.data.db.entities.PlaybackHistory
import com.nornenix.player.model.MediaModel
import com.nornenix.player.ui.playlist.PlaylistViewModel

@Composable
fun LibraryScreen(
    vm: LibraryViewModel,
    playlistVm: PlaylistViewModel,
    onPlay: (List<MediaModel>, Int) -> Unit,
    onOpenHistory: (PlaybackHistory) -> Unit,
    modifier: Modifier = Modifier,
) {
    Text("媒体库", modifier)
}
