/*
 * Creates the shared AppContainer in onCreate, then calls warmUpCloudAuth on it.
 */
package com.nornenix.player

import android.app.Application
import com.nornenix.player.di.AppContainer

/** Manual DI container. */
class PlayerApp : Application() {
    /**
     * Set only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        container.warmUpCloudAuth()
    }
}
