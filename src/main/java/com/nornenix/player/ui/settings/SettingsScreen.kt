package com.nornenix.player.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.nornenix.player.data.db.AppDatabase
import com.nornenix.player.data.settings.SettingsRepository

@Composable
fun SettingsScreen(
    settingsRepository: SettingsRepository,
    database: AppDatabase,
    modifier: Modifier = Modifier,
) {
    Text("设置", modifier)
}
