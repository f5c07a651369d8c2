/*
 * Passes the keep-screen-on flag straight to the repository's setter and must be called from a
 * coroutine or suspend function.
 */
package com.nornenix.player.ui.settings

import com.nornenix.player.data.settings.SettingsRepository

/** 更新「保持屏幕常亮」设置。 */
suspend fun updateKeepScreenOn(repo: SettingsRepository, enabled: Boolean) {
    repo.setKeepScreenOn(enabled)
}
