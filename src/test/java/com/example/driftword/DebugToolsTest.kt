/*
 * Tests the debug tools. The first test launches MainActivity with FLAG_DEBUGGABLE set and reaches
 * the stress autoplay from MENU. It then clears the flag and recreates the activity to see the
 * menu come back instead. The second test composes DebugModeScreen directly for three games. It
 * checks the telemetry log, copying to the clipboard, exporting to MediaStore Downloads and
 * clearing.
 */
package com.example.driftword

import android.content.ClipboardManager
import android.content.ContentUris
import android.content.Context
import android.content.pm.ApplicationInfo
import android.provider.MediaStore
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebugToolsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    // The hub and the board animate without end, so time is stepped by hand.
    private fun step() {
        compose.mainClock.advanceTimeBy(100)
        // The real sleep lets background work progress between clock steps.
        Thread.sleep(10)
    }

    @Test
    fun debugEntryRunsTheAutoplayInADebugBuildAndFallsBackToTheMenuWithoutTheFlag() {
        // Setting the flag on the application info makes the app treat itself as a debug build.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.mainClock.autoAdvance = false
        step()
        compose.onNodeWithText("MENU").performClick()
        step()
        compose.onNodeWithText("Debug").performClick()
        step()
        compose.onNodeWithText("Stress: game ", substring = true).assertExists()

        // Clearing the flag and recreating the activity makes it read the flag again, so the debug
        // screen is no longer offered.
        context.applicationInfo.flags = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        scenario.recreate()
        step()
        compose.onNodeWithText("MENU").assertExists()
        compose.onNodeWithText("Stress: game ", substring = true).assertDoesNotExist()
    }

    @Test
    fun aFewGameRunIsLoggedCopiedAndCleared() {
        DriftWordDictionaryAssets.attach(context)
        // The log is cleared before launch so the run count starts at 0.
        DriftWordTelemetryLog.clear(context)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.mainClock.autoAdvance = false
        // Replaces the activity's content with DebugModeScreen alone, keeping its message and
        // panel state in local remembered values.
        scenario.onActivity { activity ->
            activity.setContent {
                var panel by remember { mutableStateOf(false) }
                var message by remember { mutableStateOf<String?>(null) }
                DebugModeScreen(
                    Dictionary.get(), activity, rememberCoroutineScope(), DebugRunProfile.STRESS,
                    message, { message = it }, panel, { panel = it }, onBack = {}, games = 3
                )
            }
        }
        // The three games are logged together as one run.
        compose.stepUntil { DriftWordTelemetryLog.countRuns(context) == 1 }
        step()
        // After one more step the count is still 1, so no further run was logged.
        assertEquals(1, DriftWordTelemetryLog.countRuns(context))
        val log = DriftWordTelemetryLog.readLog(context)
        // The log must hold a score of 300 and a summary of 3 games totalling 300.
        assertTrue(log, "Score: 300 " in log && "SUMMARY g:3 t:300 " in log)
        compose.onNodeWithText("G3/3 T100/100", substring = true).assertExists()
        compose.onNodeWithText("Stress: 3 games done").assertExists()

        compose.onNodeWithText("CLOSE").performClick()
        step()
        compose.onNodeWithText("Words: 300", substring = true).assertExists()
        // Triggers the node's OnClick action directly instead of a touch.
        compose.onNodeWithText("COPY").performSemanticsAction(SemanticsActions.OnClick)
        step()
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertEquals(log, clip)
        compose.onNodeWithText("EXPORT").performSemanticsAction(SemanticsActions.OnClick)
        step()
        // The status text names the exported file, and removing the prefix leaves the display name
        // to look up in Downloads.
        val exported = compose.onNodeWithText("Exported to DriftWord_test_log_", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text.removePrefix("Exported to ")
        // Finds the file's row in Downloads by display name, and its id forms the content URI.
        val cursor = context.contentResolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID),
            "${MediaStore.MediaColumns.DISPLAY_NAME} = ?", arrayOf(exported), null
        )!!
        val uri = cursor.use { it.moveToFirst(); ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it.getLong(0)) }
        // The exported file's bytes must equal the log text.
        assertEquals(log, context.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() })
        compose.onNodeWithText("CLEAR").performSemanticsAction(SemanticsActions.OnClick)
        step()
        assertEquals(0, DriftWordTelemetryLog.countRuns(context))
    }
}
