package com.nornenix.player.host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.nornenix.player.player.PlaybackService
import com.nornenix.player.stubs.MediaStoreStub
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Stand-in for Android's own part of starting the app under Robolectric: what the system does
 * before and around MainActivity (creating PlaybackService for the controller's bindService).
 * Used by the run command (AppRun) and the tests, as the rule that runs before the activity starts.
 */
class AppHost : ExternalResource() {
    lateinit var app: Application
        private set
    lateinit var playbackService: PlaybackService
        private set

    override fun before() {
        app = ApplicationProvider.getApplicationContext()
        val component = ComponentName(app, PlaybackService::class.java)
        playbackService = Robolectric.buildService(PlaybackService::class.java).create().get()
        val binder = playbackService.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component))
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
        MediaStoreStub.install(app, System.getProperty("player.mediaRoot")?.let(::File))
    }

    /** The system destroys the service with the app: its session leaves media3's process-wide ids, so the next test's can start. */
    override fun after() = playbackService.onDestroy()
}
