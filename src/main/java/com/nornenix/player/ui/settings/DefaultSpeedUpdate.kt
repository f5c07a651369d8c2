/*
 * A suspend wrapper that passes a new default speed to the repository.
 */
package com.nornenix.player.ui.settings

import com.nornenix.player.data.settings.SettingsRepository

/** 更新默认播放速度设置。 */
suspend fun updateDefaultSpeed(repo: SettingsRepository, speed: Float) {
    // The speed is not checked here, so zero, negative and NaN values are passed on unchanged.
    repo.setDefaultSpeed(speed)
}
