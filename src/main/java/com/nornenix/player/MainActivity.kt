package com.nornenix.player

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme

/** The app's start: the five-tab AppRoot in a dark theme, with the player controller connected. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as PlayerApp).container
        container.playerController.connect()
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                AppRoot(container)
            }
        }
    }

    override fun onDestroy() {
        // A rotation recreates the activity; only leaving it for good releases the controller.
        if (isFinishing) (application as PlayerApp).container.playerController.release()
        super.onDestroy()
    }
}
