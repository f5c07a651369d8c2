package com.nornenix.player.host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.nornenix.player.player.PlaybackService
import com.nornenix.player.stubs.DecoderStub
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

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

    private lateinit var serviceController: ServiceController<PlaybackService>

    override fun before() {
        app = ApplicationProvider.getApplicationContext()
        DecoderStub.install()
        val component = ComponentName(app, PlaybackService::class.java)
        serviceController = Robolectric.buildService(PlaybackService::class.java).create()
        playbackService = serviceController.get()
        val binder = playbackService.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component))
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
    }

    /** The app's end: the system destroys the service, which releases its session and player. */
    override fun after() {
        serviceController.destroy()
    }
}
