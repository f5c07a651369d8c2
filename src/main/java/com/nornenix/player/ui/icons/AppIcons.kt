/*
 * Gives the screens one place to get their filled Material icons; each property is a getter that
 * returns the library's vector on each read, so changing an icon here changes it wherever AppIcons
 * is used.
 */
package com.nornenix.player.ui.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.ui.graphics.vector.ImageVector

object AppIcons {
    val play: ImageVector get() = Icons.Filled.PlayArrow
    val download: ImageVector get() = Icons.Filled.Download
    val movie: ImageVector get() = Icons.Filled.Movie
    val musicNote: ImageVector get() = Icons.Filled.MusicNote
    val close: ImageVector get() = Icons.Filled.Close
}
