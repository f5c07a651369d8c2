package com.nornenix.player.host

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nornenix.player.MainActivity
import com.nornenix.player.PlayerApp
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's run command (`mvn -B test -Dtest=AppRun …`): Robolectric starts PlayerApp and
 * MainActivity the way Android would, with AppHost doing the system's part; this prints the texts
 * on the screen and writes a screenshot. It is not a test and no test pattern picks it up.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @get:Rule(order = 0) val host = AppHost()
    /** The user has tapped 允许 on the media and notification permission requests before. */
    @get:Rule(order = 1) val allowed = object : ExternalResource() {
        override fun before() = shadowOf(host.app).grantPermissions(
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
        )
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        compose.waitUntil(10_000) { compose.waitForIdle(); compose.activity.application.let { it as PlayerApp }.container.playerController.uiState.value.connected }
        println("== 屏幕上的文字 ==")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("player.screenshot", "target/screenshot.png")).absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== 截图：$file ==")
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}
