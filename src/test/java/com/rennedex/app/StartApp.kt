/*
 * The start command (see README): starts MainActivity under Robolectric with the Drive
 * replacement server, lets the first frames settle, writes target/start.png and prints the texts
 * on the screen.
 */
package com.rennedex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rennedex.stubs.DriveReplacementServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode makes Robolectric draw real pixels, so drawing the view fills the bitmap.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Set as the instance is built, before the rule launches MainActivity, so the app's Drive
     * calls reach this server.
     */
    private val drive = DriveReplacementServer().also { System.setProperty("rennedex.drive.rootUrl", it.rootUrl) }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Compose's test clock moves 3 s ahead, so start-up animations and delayed work can run.
        compose.mainClock.advanceTimeBy(3000)
        compose.waitForIdle()
        val png = File("target/start.png")
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Draws on the UI thread into a bitmap the size of the decor view.
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${png.absolutePath}; texts on it:")
        // Walks the unmerged semantics tree one level at a time until a level is empty, printing
        // each node's Text values joined by spaces.
        compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { nodes -> nodes.flatMap { it.children }.ifEmpty { null } }.flatten()
                .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
                .forEach { println("  $it") }
        }
        drive.close()
    }
}
