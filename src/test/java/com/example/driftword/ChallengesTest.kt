/*
 * Holds the shared app harness and the challenge and deep-link tests. AppUnderTest is the outer
 * rule. It starts the GameServerStub and points the app at it, clears the stores' static caches by
 * reflection and saves a player identity, then launches MainActivity through ActivityScenario with
 * the clock stepped by hand. stepUntil advances the compose clock and drains the main looper in
 * small steps until a condition holds, and fails after 60 s of wall time. The other test classes
 * reuse both. The tests cover challenge links, duel links, sharing a duel, grouping in the list,
 * random matching and result sync through RandomMatchApi, and malformed links.
 */
package com.example.driftword

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.driftword.stub.GameServerStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Starts the stand-in server and names the player before the app starts, with the stores' caches
 * emptied; the app then runs with its hub clock stepped by hand.
 */
class AppUnderTest : ExternalResource() {
    /**
     * A getter, so each read returns the application context of the test that is running.
     */
    val context: Context get() = ApplicationProvider.getApplicationContext()
    lateinit var server: GameServerStub
    /**
     * Lazy, so the asset dictionary is attached on first use, which for packet() happens inside a
     * test after setup.
     */
    val dictionary: Dictionary by lazy { DriftWordDictionaryAssets.attach(context); Dictionary.get() }

    override fun before() {
        server = GameServerStub.start()
        server.pointAppHere()
        // Nulls private static caches so the next load reads storage instead of data left by an
        // earlier test. Each listed field must exist on its store, or getDeclaredField throws.
        listOf(ReplayStore::class.java to listOf("cachedReplays", "cachedDuels", "cachedPB"), ChallengeStore::class.java to listOf("cachedChallenges"))
            .forEach { (store, fields) -> fields.forEach { store.getDeclaredField(it).apply { isAccessible = true }.set(null, null) } }
        // With an identity saved before launch, the app loads a name instead of prompting for one.
        DriftWordSettings.savePlayerIdentity(context, "ANN", "NZ")
    }

    override fun after() {
        // The activity is closed before the server stops. The call is null-safe because a test may
        // never call start().
        scenario?.close()
        server.stop()
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    /** Starts the app (with [intent], a deep link, when given) on a clock stepped by hand. */
    fun start(compose: ComposeTestRule, intent: Intent = Intent(context, MainActivity::class.java)) {
        // Auto-advance is switched off before launch so the hub's endless animations never hold up
        // the test.
        compose.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(intent)
    }

    /**
     * Requires start() to have run, or the !! throws.
     */
    fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** Hands [intent] to the running app, as Android does for a link opened while it runs. */
    fun deliver(intent: Intent) = scenario!!.onActivity {
        val started = it.intent
        // Runs the activity's new-intent handling in place, as for a link opened while the app is
        // already in front.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent)
        // ActivityScenario knows its activity by the intent that started it, so closing would wait forever.
        it.intent = started
    }

    /** A run without word events on [seed], as [name] would send it with [score] and [intent]. */
    fun packet(seed: Long, name: String, playerId: String, score: Int = 0, intent: DriftWordReplayProtocol.ReplayIntent = DriftWordReplayProtocol.ReplayIntent.CHALLENGE) =
        DriftWordReplayProtocol.encodeReplay(seed, dictionary.fingerprint, emptyList(), name, playerId, "FR", score, intent)
}

/** Steps the app's clock and main looper until [done] holds (storage and network run on their own threads). */
fun ComposeTestRule.stepUntil(done: () -> Boolean) {
    // Uses a wall-clock deadline because the test clock only moves when it is stepped.
    val deadline = System.currentTimeMillis() + 60_000
    while (!done()) {
        // On timeout the message shows the latest toast and the text of every node, collected
        // level by level from each root until a level has no children.
        check(System.currentTimeMillis() < deadline) {
            "timed out; last toast: " + ShadowToast.getTextOfLatestToast() + "; on screen: " + onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
                generateSequence(listOf(root)) { nodes -> nodes.flatMap { it.children }.ifEmpty { null } }.flatten()
                    .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
            }
        }
        // Each round advances 100 ms of compose time, then idles the main looper so results posted
        // from IO threads are delivered. A short real sleep follows so those threads can progress.
        mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(2)
    }
}

/**
 * Matches case-insensitively in the merged tree, and is true when at least one node matches.
 */
fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring = substring, ignoreCase = true)).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.stepUntilShown(text: String, substring: Boolean = false) =
    stepUntil { shows(text, substring) }

@RunWith(RobolectricTestRunner::class)
class ChallengesTest {
    /**
     * createEmptyComposeRule is used because the activity is launched by AppUnderTest, not by the
     * rule.
     */
    private val app = AppUnderTest()
    private val compose = createEmptyComposeRule()

    /**
     * AppUnderTest is outer, so the server and identity exist before the compose rule starts.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    // Packets carry player ids as UUIDs.
    private val bobId = "00000000-0000-0000-0000-00000000b0b0"
    /**
     * A getter that reads storage on each use, returning the id saved with the identity in setup.
     */
    private val annId get() = DriftWordSettings.getPlayerIdentity(app.context).playerId

    private fun link(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    private fun openChallenges() {
        app.start(compose)
        // RANDOM OPPONENT needs the stored identity (ANN) loaded.
        compose.stepUntilShown("ANN")
        goToChallenges()
    }

    // The hub's PLAY MATCH tile.
    private fun goToChallenges() {
        // Waits for the tile first, since the hub may still be composing.
        compose.stepUntilShown("PLAY\nMATCH")
        compose.onNodeWithText("PLAY\nMATCH").performClick()
        compose.stepUntilShown("RANDOM OPPONENT")
    }

    private fun tapWord(seed: Long) {
        // Waits for the board's first cell, then plays the first legal word found on a fresh
        // session built from the same seed and dictionary. A frame is advanced between taps.
        compose.stepUntil { compose.onAllNodes(hasTestTag("cell_0_0")).fetchSemanticsNodes().isNotEmpty() }
        findLegalWordsOnBoard(createInitialGameSession(app.dictionary, seed), app.dictionary).first().path.forEach { (row, column) ->
            compose.onNodeWithTag("cell_${row}_$column").performClick()
            compose.mainClock.advanceTimeByFrame()
        }
    }

    @Test
    fun challengeLinkIsOfferedAndPlayedAndItsDuelIsListedAndWatched() {
        // A seed-77 challenge scoring 2. The word played below scores 1, which gives the loss
        // checked later.
        val challenge = app.packet(77L, "MIRA", bobId, score = 2)
        app.start(compose, link("https://share.example/DW?c=$challenge"))
        compose.stepUntilShown("Play Now")
        // Opening the link saves the challenge before the player accepts it.
        assertEquals(listOf(challenge), ChallengeStore.loadAllChallenges(app.context).map { it.encodedData })

        compose.onNodeWithText("Play Now").performClick()
        compose.stepUntilShown("MIRA'S CHALLENGE")
        compose.onNodeWithText("BEAT: 2").assertExists()
        // The word is computed on seed 77, the same board the challenge opened.
        tapWord(77L)
        compose.stepUntilShown("TIME UP")
        // single() requires exactly one stored duel. It scores 1 and keeps the packet of the
        // challenge it answered.
        val duel = ReplayStore.loadAllDuels(app.context).single()
        assertEquals(1, duel.score)
        assertEquals(challenge, duel.challengerData)

        // The run is over and saved, so back returns straight to the menu.
        app.back()
        goToChallenges()
        compose.onNodeWithText("MIRA").performClick()
        // The player's 1 is shown against the challenge's 2.
        compose.stepUntilShown("1 VS 2, YOU LOST")
        compose.onNodeWithText("WATCH").performClick()
        // Watching replays the run until the score node reads 1.
        compose.stepUntil { compose.onAllNodes(hasTestTag("score") and hasText("1")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun duelLinkBetweenTwoOtherPlayersNamesBothAtGameOver() {
        val mira = app.packet(77L, "MIRA", bobId, score = 2)
        // Both runs use seed 77. The second is marked RESPONSE and scores 0, and the c and r
        // parameters together open a duel replay.
        val tomas = app.packet(77L, "TOMAS", "00000000-0000-0000-0000-0000000070a5", intent = DriftWordReplayProtocol.ReplayIntent.RESPONSE)
        app.start(compose, link("https://share.example/DW?c=$mira&r=$tomas"))
        compose.stepUntilShown("DUEL REPLAY")
        // The challenge's 2 beats the response's 0, so the challenger is named the winner.
        compose.stepUntilShown("MIRA WON!")
        listOf("TOMAS", "MIRA").forEach { compose.onNodeWithText(it).assertExists() }
        // ANN watches, so the replay button names nobody.
        compose.onNodeWithText("REPLAY").assertExists()
    }

    @Test
    fun sharedDuelLinkReadsBack() {
        val challenge = app.packet(77L, "BOB", bobId)
        val response = app.packet(77L, "ANN", annId)
        ChallengeStore.saveChallenge(app.context, "BOB", "FR", 0, challenge, senderId = bobId)
        // The final argument links the player's saved run to the stored challenge packet.
        ReplayStore.saveReplay(app.context, 0, response, "NZ", 77L, challenge)
        openChallenges()
        compose.onNodeWithText("BOB").performClick()
        // Once the player's own run has loaded, the card offers the reply and SHARE sends the duel.
        compose.stepUntilShown("REPLY TO BOB")
        compose.onNodeWithText("SHARE").performClick()

        // Robolectric records the started chooser, whose EXTRA_INTENT carries the share text with
        // the link.
        val chooser = shadowOf(app.context as android.app.Application).nextStartedActivity
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val link = Regex("https://\\S+").find(text)!!.value
        // The link's packet is the challenge, and its r parameter is the player's reply.
        assertEquals(challenge, DriftWordReplayProtocol.extractPacket(link))
        assertEquals(response, Uri.parse(link).getQueryParameter("r"))
        val decoded = DriftWordReplayProtocol.decodeReplay(DriftWordReplayProtocol.extractPacket(link), app.dictionary.fingerprint)
        // Decoding the shared packet gives back the challenger's name.
        assertEquals("BOB", (decoded as DriftWordReplayProtocol.DecodeResult.Success).replay.playerName)
    }

    @Test
    fun oneSenderSeenUnderTwoFlagsIsListedOnce() {
        // Two challenges from one sender id under different flags and seeds. The list must merge
        // them into one entry counting 2.
        ChallengeStore.saveChallenge(app.context, "BOB", "DE", 0, app.packet(78L, "BOB", bobId), senderId = bobId)
        ChallengeStore.saveChallenge(app.context, "BOB", "FR", 0, app.packet(77L, "BOB", bobId), senderId = bobId)
        openChallenges()
        compose.stepUntilShown("2 MATCHES")
    }

    @Test
    fun randomOpponentsGetEachOthersRunAndTheAnswerReachesTheOpponent() = runBlocking {
        val annBest = app.packet(5L, "ANN", annId)
        ReplayStore.savePersonalBest(app.context, 3, annBest, "NZ", 5L)
        val bobBest = app.packet(77L, "BOB", bobId)
        // The opponent's first findMatch finds nobody waiting and returns null.
        assertEquals(null, RandomMatchApi.findMatch(bobId, bobBest).getOrThrow())
        app.start(compose)
        // RANDOM OPPONENT sends the best run: the hub's HIGH tile shows when it has loaded.
        compose.stepUntil { compose.onAllNodes(hasText("3") and hasAnySibling(hasText("HIGH"))).fetchSemanticsNodes().isNotEmpty() }
        compose.stepUntilShown("ANN")
        goToChallenges()
        compose.onNodeWithText("RANDOM OPPONENT").performClick()
        // Pressing RANDOM OPPONENT pairs the player with the opponent's run, which is saved as a
        // challenge flagged random-opponent.
        compose.stepUntil { ChallengeStore.loadAllChallenges(app.context).any { it.encodedData == bobBest && it.isRandomOpponent } }
        // The opponent's second findMatch now returns the player's best run.
        val annPayload = RandomMatchApi.findMatch(bobId, bobBest).getOrThrow()!!
        val annRun = (DriftWordReplayProtocol.decodeReplay(annPayload, app.dictionary.fingerprint) as DriftWordReplayProtocol.DecodeResult.Success).replay
        // The returned payload is the seed-5 run carrying the player's id.
        assertEquals(5L to annId, annRun.initialSeed to annRun.playerId)

        // The app plays the matched run, and after TIME UP it submits the result.
        compose.stepUntilShown("TIME UP")
        // The result is posted off the main thread, so the clock steps until the opponent's fetch
        // sees it.
        compose.stepUntil { runBlocking { RandomMatchApi.fetchResults(bobId).getOrThrow().isNotEmpty() } }
        val result = RandomMatchApi.fetchResults(bobId).getOrThrow().single()
        assertEquals(bobBest, result.challengePayload)
        // The response is the duel saved on the device, and a reciprocal challenge is sent along
        // with it.
        assertEquals(ReplayStore.loadAllDuels(app.context).single().encodedData, result.responsePayload)
        assertTrue(result.reciprocalChallengePayload != null)
    }

    @Test
    fun resultSentToThePlayerIsSyncedSavedAndAcknowledged() = runBlocking {
        val annBest = app.packet(5L, "ANN", annId)
        // Queues a result for the player before launch: the player's best as the challenge, a
        // response, and a reciprocal challenge.
        RandomMatchApi.submitResult(annId, bobId, annBest, app.packet(5L, "BOB", bobId), app.packet(77L, "BOB", bobId)).getOrThrow()
        app.start(compose)
        // The app fetches results at start and reports them with this toast.
        compose.stepUntil { ShadowToast.getTextOfLatestToast() == "BOB challenged you back." }
        val saved = ChallengeStore.loadAllChallenges(app.context)
        // Saved entries are told apart by id suffix. The duel keeps the player's own run as its
        // parent.
        assertEquals(annBest, saved.single { it.id.endsWith("-duel") }.parentEncodedData)
        assertTrue(saved.single { it.id.endsWith("-reciprocal") }.isRandomReciprocal)
        // A second fetch comes back empty, so the app acknowledged the result and the stub dropped
        // it.
        assertTrue(RandomMatchApi.fetchResults(annId).getOrThrow().isEmpty())
    }

    @Test
    fun brokenLinkShowsItsErrorAndSavesNothing() {
        // Both malformed link forms must raise a toast starting with this prefix.
        val errorShown = { ShadowToast.getTextOfLatestToast()?.startsWith("Deep Link Error") == true }
        app.start(compose, link("driftword:BROKEN"))
        compose.stepUntil(errorShown)
        // Resetting the toasts keeps the second check from passing on the first toast.
        ShadowToast.reset()
        // The second link arrives while the app is running, through the new-intent path.
        app.deliver(link("https://share.example/DW?c=BROKEN"))
        compose.stepUntil(errorShown)
        assertTrue(ChallengeStore.loadAllChallenges(app.context).isEmpty())
    }
}
