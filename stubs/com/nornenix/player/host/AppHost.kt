package com.nornenix.player.host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import java.io.File
import com.nornenix.player.player.PlaybackService
import com.nornenix.player.data.db.AppDatabase
import com.nornenix.player.stubs.DecoderStub
import com.nornenix.player.stubs.MediaStoreStub
import com.nornenix.player.stubs.PlatformsStub
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Stand-in for Android's own part of starting the app under Robolectric: what the system does
 * before and around MainActivity (creating PlaybackService for the controller's bindService, the
 * device's decoders and media database, the platforms' servers reached through this JVM's proxy settings).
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
        PlatformsStub.shared()
        DecoderStub.install()
        MediaStoreStub.install(app, System.getProperty("player.mediaRoot")?.let(::File))
        val component = ComponentName(app, PlaybackService::class.java)
        serviceController = Robolectric.buildService(PlaybackService::class.java).create()
        playbackService = serviceController.get()
        val binder = playbackService.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component))
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
    }

    /** The app's end: the system destroys the service, which releases its session and player. */
    override fun after() {
        serviceController.destroy()
        endProcess()
    }

    /**
     * Each app start is a new process on Android, but this JVM keeps the app's singletons: drop the
     * database and the settings store so the next start opens its own files.
     */
    private fun endProcess() {
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val store = Class.forName("com.nornenix.player.data.settings.SettingsRepositoryKt")
            .getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
        store.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(store, null)
    }
}
