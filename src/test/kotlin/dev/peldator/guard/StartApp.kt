/*
 * NATIVE graphics mode makes Robolectric draw real pixels, so the window's decor view can be
 * rendered into a bitmap once Compose is idle. The same first frame is then printed as a semantics
 * tree.
 */
package dev.peldator.guard

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app: `mvn -q test -Dtest=StartApp` launches MainActivity in Robolectric, prints the
 * first screen's texts and writes target/start/main.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Lets composition and layout settle, so the printed tree and the drawn frame both show
        // the finished first screen.
        compose.waitForIdle()
        // With the unmerged tree and unlimited depth, every node is listed, including children
        // that merged semantics would fold into their parent.
        println(compose.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
        val decorView = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
        decorView.draw(Canvas(bitmap))
        val out = File("target/start/main.png")
        // Creates target/start on a first run so the stream below can open the file.
        out.parentFile.mkdirs()
        // PNG is lossless, so the quality value of 100 is ignored; use closes the stream after
        // writing.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
    }
}
