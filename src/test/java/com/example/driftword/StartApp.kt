/*
 * Runs the app's MainActivity for three seconds of stepped Compose time under Robolectric with
 * native graphics. It prints every text in the semantics tree and saves a PNG screenshot of the
 * window. main starts a GameServerStub and points the app at it, runs this class through JUnit,
 * prints any failure traces and exits with 0 only if the run succeeded.
 */
package com.example.driftword

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import com.example.driftword.stub.GameServerStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): runs the app in its host, Robolectric, against the stand-in server,
 * prints the texts on screen and writes a screenshot to target/driftword-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The hub animates without end, so time is stepped by hand rather than waited out.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(3000)
        println("Texts on screen:")
        // Walks the unmerged tree from each root, so texts inside merged nodes are printed one by
        // one.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it) }
        val view = compose.activity.window.decorView
        // The bitmap takes the decor view's size. Native graphics mode is what makes drawing into
        // it produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/driftword-screen.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun printTexts(node: SemanticsNode) {
        // Recurses depth first, printing a node's texts before those of its children.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
        node.children.forEach { printTexts(it) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val server = GameServerStub.start()
            server.pointAppHere()
            println("Stand-in server: ${server.baseUrl()}")
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            server.stop()
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
