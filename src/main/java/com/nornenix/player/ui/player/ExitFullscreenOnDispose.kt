/*
 * Compose calls dispose when the effect leaves composition or its keys change, and the state is
 * read only at that moment, so the latest value decides.
 */
package com.nornenix.player.ui.player

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// onDispose：离开页面时若仍处于全屏则退出全屏
class ExitFullscreenOnDispose(
    private val activity: Activity,
    private val isFullscreen: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // When the state is already false, setFullscreen is not called at all.
        if (isFullscreen.value) setFullscreen(activity, false)
    }
}
