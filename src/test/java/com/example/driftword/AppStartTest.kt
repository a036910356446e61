/*
 * Drives MainActivity under Robolectric with the clock stepped by hand, and checks the hub's
 * tiles, the delayed name prompt, the order in which back closes overlays, the saved sound toggle,
 * the world leaderboard and the score reset. A RuleChain makes the GameServerStub rule the outer
 * one. It starts the stub and posts two best scores over plain HTTP before the compose rule
 * launches the activity, so the app's first reads already find them. Each test calls start() first
 * to freeze the clock. startAgain() closes the rule's activity and launches a fresh one, so only
 * what the app wrote to storage carries over between the two starts.
 */
package com.example.driftword

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.driftword.stub.GameServerStub
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's start: the hub, name entry, back, the sound toggle and the world leaderboard, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    // Up and holding two best scores before the activity starts, so the app never reaches the real hosts.
    private val standIn = object : ExternalResource() {
        // Assigned in before(), which runs ahead of the compose rule because this rule is the
        // outer link of the chain.
        lateinit var stub: GameServerStub
        override fun before() {
            stub = GameServerStub.start()
            stub.pointAppHere()
            // 900 and 700 give the leaderboard check a fixed order, with the higher score expected
            // above the lower.
            submitBest("ann", "Ann", 900)
            submitBest("bob", "Bob", 700)
        }
        override fun after() = stub.stop()

        fun submitBest(playerId: String, name: String, score: Int) {
            // Posts straight to the stub with the JDK client rather than the app's own code. The
            // JSON is built by string template with no escaping, so ids and names must not contain
            // quotes.
            val connection = URL(stub.baseUrl() + "/api/global_rank.php").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use {
                it.write("""{"playerId":"$playerId","displayName":"$name","avatarId":"NZ","score":$score}""".toByteArray())
            }
            // Reading responseCode sends the request and waits for the reply, and anything but 200
            // fails the setup before the test body runs.
            assertEquals(200, connection.responseCode)
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The outer rule wraps the inner one, so the server is up before the activity starts and is
     * stopped only after the activity is gone.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * Substring and unmerged-tree matching let a label count even when it is only part of a node's
     * text or sits inside a merged tile. The result is true when at least one node matches.
     */
    private fun shown(text: String) =
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Returns the vertical centre, in root coordinates, of every exact match, so rows can be
     * compared by position.
     */
    private fun centres(text: String) =
        compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().map { it.boundsInRoot.center.y }

    private fun start() {
        // With auto-advance off, the test never waits for the hub's endless animations to go idle.
        // The 500 ms step lets the first frames compose.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(500)
    }

    // The next start: a new activity, with nothing carried over but storage.
    private fun startAgain(): ActivityScenario<MainActivity> {
        // The rule's scenario is closed first so only one MainActivity is alive and the compose
        // queries see the new one.
        compose.activityRule.scenario.close()
        // The new scenario is returned for use { }, which closes it at the end of the block.
        return ActivityScenario.launch(MainActivity::class.java).also { start() }
    }

    private fun pressBack() {
        // Back must be dispatched on the UI thread. The 300 ms step lets the closing overlay
        // finish before the next check.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.mainClock.advanceTimeBy(300)
    }

    @Test
    fun startsToTheHubWithItsTiles() {
        start()
        // Labels containing \n match tiles whose text is laid out on two lines.
        for (label in listOf("PLAY\nSOLO", "DAILY\nDRIFT", "PLAY\nMATCH", "DRIFT\nWORLD", "HIGH", "SETTINGS", "MENU")) {
            assertTrue(label, shown(label))
        }
    }

    @Test
    fun blankNameIsAskedForAfterTheDelayAndKeptForTheNextStart() {
        // With no flag saved yet, the player's flag is the default one.
        assertEquals(CountryData.getDefaultFlagCode(), DriftWordSettings.getUserFlag(ApplicationProvider.getApplicationContext()))
        start()
        // After 500 + 1300 = 1800 ms of clock the prompt must still be hidden. stepUntil then
        // advances until it appears, which pins that the prompt waits longer than that.
        compose.mainClock.advanceTimeBy(1300)
        assertFalse(shown("PLEASE CHOOSE A NAME"))
        compose.stepUntil { shown("PLEASE CHOOSE A NAME") }

        // The first node accepting text input is the prompt's name field.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Zed")
        compose.onNodeWithText("Ireland", substring = true).performClick()
        compose.onNodeWithText("OK").performClick()
        compose.mainClock.advanceTimeBy(300)
        assertFalse(shown("PLEASE CHOOSE A NAME"))

        // Only storage survives startAgain, so seeing the typed name and the Ireland flag proves
        // both were saved.
        startAgain().use {
            compose.stepUntil { shown("Zed") }
            assertTrue(shown(CountryData.getCountryByCode("IE")!!.emoji))
            assertFalse(shown("PLEASE CHOOSE A NAME"))
        }
    }

    @Test
    fun backClosesOneOverlayAtATimeInTheRootsOrder() {
        start()
        // Settings opens while the prompt's delay is still running. stepUntil then waits for the
        // prompt too, leaving two overlays open at once.
        compose.onNodeWithText("SETTINGS").performClick()
        compose.stepUntil { shown("PLEASE CHOOSE A NAME") }
        assertTrue(shown("Settings"))

        // The first back closes Settings while the prompt stays, so Settings is the layer closed
        // first.
        pressBack()
        assertFalse(shown("Settings"))
        assertTrue(shown("PLEASE CHOOSE A NAME"))

        pressBack()
        assertFalse(shown("PLEASE CHOOSE A NAME"))
        assertTrue(shown("PLAY\nSOLO"))
    }

    @Test
    fun soundToggleIsKeptForTheNextStart() {
        start()
        assertTrue(DriftWordSettings.isSoundEnabled(context))
        // The audio medallion (56 dp) sits just left of SETTINGS in the hub's top row.
        compose.onNodeWithText("SETTINGS").performTouchInput { click(Offset(-28.dp.toPx(), centerY)) }
        // The setting is read straight after the tap, with no clock step in between.
        assertFalse(DriftWordSettings.isSoundEnabled(context))

        startAgain().use {
            compose.onNodeWithText("SETTINGS").performClick()
            compose.mainClock.advanceTimeBy(300)
            // The first toggleable node in Settings is taken as the sound switch. Finding it off
            // after a new start shows the value was read back from storage.
            compose.onAllNodes(isToggleable()).onFirst().assertIsOff()
        }
    }

    @Test
    fun leaderboardOverlayListsTheStandInsTopPlayers() {
        start()
        compose.onNodeWithText("DRIFT\nWORLD").performClick()
        // Rows arrive from the stub after the title appears, so the check also waits for the
        // lower-scoring name.
        compose.stepUntil { shown("WORLD TOP DRIFTERS") && shown("Bob") }
        val ann = centres("Ann").single()
        val bob = centres("Bob").single()
        // A smaller y is higher on screen, so the 900 entry must sit above the 700 one.
        assertTrue(ann < bob)
        // Each score must share its player's row, with centres within 1 px of each other.
        assertTrue(centres("900").any { abs(it - ann) < 1f })
        assertTrue(centres("700").any { abs(it - bob) < 1f })
    }

    @Test
    @Config(qualifiers = "w360dp-h900dp")
    fun resetScoresFromSettingsClearsTheSavedRuns() {
        // The dictionary has to be attached before its fingerprint can be read for encoding the
        // runs.
        DriftWordDictionaryAssets.attach(context)
        val fingerprint = Dictionary.get().fingerprint
        // The stores cache across tests, so they are emptied before new runs are saved.
        ReplayStore.clearAll(context, clearBest = true, clearDuels = true)
        // Saves a best of 9 and a separate run of 4, both with no word events. The 9 is what the
        // HIGH tile shows later.
        ReplayStore.savePersonalBest(context, 9, DriftWordReplayProtocol.encodeReplay(1L, fingerprint, emptyList(), score = 9), "GB", 1L)
        ReplayStore.saveReplay(context, 4, DriftWordReplayProtocol.encodeReplay(2L, fingerprint, emptyList(), score = 4), "GB", 2L)
        DriftWordSettings.savePlayerIdentity(context, "Ann", "NZ")
        // A start that finds the runs and a name (so no prompt); the reset waits for its reads: the HIGH tile shows the best.
        startAgain().use {
            // Matches a "9" next to the HIGH label, which means the saved best has loaded, rather
            // than any 9 on screen.
            compose.stepUntil { compose.onAllNodes(hasText("9") and hasAnySibling(hasText("HIGH"))).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("SETTINGS").performClick()
            compose.mainClock.advanceTimeBy(300)
            compose.onNodeWithText("Reset Scores").performClick()
            compose.mainClock.advanceTimeBy(300)
            compose.onNodeWithText("Confirm reset").performClick()
            // The reset finishes on another thread, so the clock steps on until both the run list
            // and the best read empty.
            compose.stepUntil { ReplayStore.loadAllReplays(context).isEmpty() && ReplayStore.loadPersonalBest(context) == null }
        }
    }
}
