package com.nornenix.player

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Runs [ms] of Robolectric's clock in 10 ms steps: the main looper, then every other live looper
 * (the player's and the codecs') a few times, as playback under a paused looper needs.
 */
fun stepClock(ms: Long) {
    repeat((ms / 10).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        repeat(3) {
            // A released codec's looper may quit between the listing and its idle.
            ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() && it.thread.isAlive }
                .forEach { runCatching { shadowOf(it).idle() } }
        }
    }
}
