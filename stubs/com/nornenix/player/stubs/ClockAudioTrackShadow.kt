// Stands in for the device's audio output: Robolectric's own AudioTrack shadow reports every frame
// written as played at once, so a player's position would run ahead of the clock.
package com.nornenix.player.stubs

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * An AudioTrack whose playback head moves with Robolectric's SystemClock at the track's sample
 * rate while it plays, and never past the frames written to it. Named in robolectric.properties.
 */
@Implements(AudioTrack::class)
class ClockAudioTrackShadow : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var headFrames = 0L
    private var lastUpdateMs = SystemClock.uptimeMillis()

    /** Moves the head by the time passed since the last update, if playing. */
    private fun advance() {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
            headFrames += (now - lastUpdateMs) * track.sampleRate / 1000
        }
        lastUpdateMs = now
        // The base shadow's head is every frame written so far.
        headFrames = headFrames.coerceAtMost(super.getPlaybackHeadPosition().toLong())
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        advance()
        return headFrames.toInt()
    }

    @Implementation
    override fun play() {
        advance()
        super.play()
    }

    @Implementation
    protected fun native_pause() {
        advance()
    }

    @Implementation
    protected fun native_stop() {
        advance()
    }

    @Implementation
    override fun flush() {
        super.flush()
        headFrames = 0
        lastUpdateMs = SystemClock.uptimeMillis()
    }
}
