/*
 * Cleanup object for a Compose DisposableEffect that detaches the given observer from its owner's
 * lifecycle, so it gets no further lifecycle events once the effect ends.
 */
package com.nornenix.player.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class RemoveObserverOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle
            .removeObserver(observer)
    }
}
