/*
 * Plays and inspects runs through MainActivity. A setup rule, outer to the compose rule, starts
 * the GameServerStub, empties the stores and saves an identity before the activity launches.
 * saveRun builds a legal run offline with the game's own functions, encodes it and saves it
 * through DriftWordAppStorage, returning its words. The tests then use the hub, a live game and
 * the records screens with the clock stepped by hand. They wait on storage through eventually().
 */
package com.example.driftword

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.driftword.stub.GameServerStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Games and records reached through the running app, from MainActivity's hub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp") // tall enough for three records cards
class GameAndRecordsTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val dictionary get() = Dictionary.get()

    // Before the activity starts: the stand-in server, empty storage (the stores cache across
    // tests) and a player name, so the root does not ask for one.
    private val setUp = TestRule { base, _ ->
        object : Statement() {
            // Wrapping the base statement runs the setup before the activity is created, and the
            // finally stops the server even when the test fails.
            override fun evaluate() {
                val server = GameServerStub.start()
                server.pointAppHere()
                // The two true flags clear the best and the duels as well as the runs.
                ReplayStore.clearAll(context, true, true)
                // Saved challenges are deleted one by one.
                ChallengeStore.loadAllChallenges(context).forEach { ChallengeStore.deleteChallenge(context, it.id) }
                DriftWordSettings.savePlayerIdentity(context, "TESTER", "US")
                try {
                    base.evaluate()
                } finally {
                    server.stop()
                }
            }
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(setUp).around(compose)

    // The hub animates without end, so time is stepped by hand.
    private fun step(millis: Long = 500) {
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(millis)
    }

    // Storage answers come back from IO threads: the clock steps on until the check passes.
    private fun eventually(check: () -> Unit) {
        compose.mainClock.autoAdvance = false
        // runCatching turns a failed assertion into false, so assertions can serve as wait
        // conditions.
        compose.stepUntil { runCatching(check).isSuccess }
    }

    private fun click(text: String, index: Int = 0) {
        // index picks among several matching nodes, in the order the query returns them.
        compose.onAllNodesWithText(text)[index].performClick()
        step()
    }

    /**
     * Joins each node's text parts so a node is compared as one string.
     */
    private fun texts(prefix: String) = compose.onAllNodes(hasText(prefix, substring = true)).fetchSemanticsNodes()
        .map { node -> node.config[SemanticsProperties.Text].joinToString { it.text } }

    // Plays a run by the game's rules (each turn the first legal word not yet played, two seconds
    // apart) and saves it as a finished game does. Returns its words.
    private fun saveRun(seed: Long, words: Int): List<String> {
        var session = createInitialGameSession(dictionary, seed)
        repeat(words) { turn ->
            val played = session.playedWordTimeline.map { it.word }
            // Skipping words already played keeps a word from being scored twice.
            val match = findLegalWordsOnBoard(session, dictionary).first { it.word !in played }
            // Each path cell carries the letter the board holds at that position.
            val path = match.path.map { (row, column) -> HexCellModel(row, column, session.boardRows[row][column].toString()) }
            // Event times grow by 20 each turn: 20, 40, 60. If the path is not one of the strict
            // paths, the !! throws.
            val event = ReplayEvent.Word(20 * (turn + 1), 50, identifyPathInStrictPaths(match.path)!!.first, false)
            // Each commit returns the next session, which holds the refilled board and the events
            // so far.
            session = commitAcceptedSubmission(session, path, dictionary, listOf(event)).nextSession
        }
        val player = DriftWordSettings.getPlayerIdentity(context)
        val encoded = DriftWordReplayProtocol.encodeReplay(
            seed, dictionary.fingerprint, session.replayEvents, player.displayName, player.playerId, player.flagCode, words
        )
        DriftWordAppStorage.saveRun(context, dictionary, player, words, encoded, "")
        return session.playedWordTimeline.map { it.word }
    }

    private fun openRecords() {
        // Lets the hub load before the menu is opened.
        step(2000)
        click("MENU")
        click("Solo Games")
        // Waits until at least one record card is shown.
        eventually { compose.onAllNodesWithText("Score: ", substring = true)[0].assertExists() }
    }

    // --- Issue 5: a game started from the hub ---

    private fun board() = (0..4).map { row ->
        (0..4).joinToString("") { column ->
            val letter = hasAnyAncestor(hasTestTag("cell_${row}_$column")) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
            // Reads each cell's letter from the unmerged text node inside the cell, giving five
            // rows of five letters as strings.
            compose.onNode(letter, useUnmergedTree = true).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        }
    }

    private fun tap(path: List<BoardCell>) {
        path.forEach { cell ->
            compose.onNodeWithTag("cell_${cell.row}_${cell.col}").performClick()
            compose.mainClock.advanceTimeByFrame()
        }
        // Gives the word's result and any refill time to settle.
        step(1000)
    }

    @Test
    fun gameFromTheHubScoresAWordRejectsAnotherAndItsRunBecomesTheBest() {
        // This zero-word run ends up as the only entry in the run list, while the one-word run
        // played below becomes the best.
        saveRun(seed = 7, words = 0)
        // PLAY SOLO asks for a name until the stored one has loaded.
        eventually { compose.onNodeWithText("TESTER").assertExists() }
        click("PLAY\nSOLO")
        val opening = board()
        // The grid is rebuilt from the screen so legal words are found on exactly what is shown.
        val grid = Array(5) { opening[it].toCharArray() }
        val word = DriftWordRules.findLegalWords(grid, dictionary.acceptanceWords).first()
        tap(word.path)
        compose.onNodeWithTag("score").assertTextEquals("1")
        val refilled = board()
        // A scored word refills the board, so the letters change.
        assertNotEquals(opening, refilled)

        // Takes the first strict path whose letters do not form a valid word.
        val illegal = DriftWordRules.strictPaths.first { path -> !dictionary.isValid(path.joinToString("") { refilled[it.row][it.col].toString() }) }
        tap(illegal)
        compose.onNodeWithTag("score").assertTextEquals("1")
        // A rejected word leaves both the score and the board unchanged.
        assertEquals(refilled, board())

        // The clock starts at DEFAULT_START_TIME_SECONDS and only runs faster, so 90 s ends any
        // one-word run.
        step(90_000)
        compose.onNodeWithText("TIME UP").assertExists()
        val best = ReplayStore.loadPersonalBest(context)!!
        assertEquals(1, best.score)
        val replay = (DriftWordReplayProtocol.decodeReplay(best.encodedData, dictionary.fingerprint) as DriftWordReplayProtocol.DecodeResult.Success).replay
        assertEquals(listOf(word.word), DriftWordReplayProtocol.getReplayStats(replay, dictionary).words)
        // The run list still holds only the zero-word run, since the one-word run is stored as the
        // best.
        assertEquals(listOf(0), ReplayStore.loadAllReplays(context).map { it.score })
    }

    @Test
    fun savedRunWatchedFromRecordsReachesTheSameScore() {
        saveRun(seed = 11, words = 3)
        openRecords()
        click("WATCH")
        // After 10 s of replay the score has reached the saved run's 3.
        step(10_000)
        compose.onNodeWithTag("score").assertTextEquals("3")
        step(90_000)
        compose.onNodeWithText("TIME UP").assertExists()
        // The score stays at 3 through to the end of the replay.
        compose.onNodeWithTag("score").assertTextEquals("3")
    }

    // --- Issue 8: records of saved runs ---

    @Test
    fun recordsListRunsNewestFirstAndDeleteRemovesOne() {
        saveRun(seed = 21, words = 3)
        saveRun(seed = 22, words = 1)
        saveRun(seed = 23, words = 2)
        openRecords()
        // The 3-point run is the best and is listed first, and is not in the run list. The other
        // two follow newest first, 2 then 1.
        assertEquals(listOf("Score: 3", "Score: 2", "Score: 1"), texts("Score: "))
        // The second ✕ removes the 1-point card, as the remaining list and stored scores show.
        click("✕", index = 1)
        click("DELETE")
        eventually { assertEquals(listOf("Score: 3", "Score: 2"), texts("Score: ")) }
        assertEquals(listOf(2), ReplayStore.loadAllReplays(context).map { it.score })
    }

    @Test
    fun clearWithPreservePersonalBestKeepsOnlyTheBest() {
        saveRun(seed = 31, words = 2)
        saveRun(seed = 32, words = 1)
        openRecords()
        click("CLEAR")
        click("Preserve Personal Best")
        click("PRESERVE PB")
        // Only the best stays on screen, while the run list is emptied.
        eventually { assertEquals(listOf("Score: 2"), texts("Score: ")) }
        assertEquals(emptyList<SavedReplay>(), ReplayStore.loadAllReplays(context))
        assertEquals(2, ReplayStore.loadPersonalBest(context)?.score)
    }

    @Test
    fun inspectShowsTheReportOfThatRun() {
        saveRun(seed = 41, words = 2)
        saveRun(seed = 42, words = 1)
        openRecords()
        // The second INSPECT opens the only saved run, the one-word run, because the two-word run
        // is held as the best.
        click("INSPECT", index = 1)
        val run = ReplayStore.loadAllReplays(context).single()
        val decoded = DriftWordReplayProtocol.decodeReplay(run.encodedData, dictionary.fingerprint) as DriftWordReplayProtocol.DecodeResult.Success
        compose.onNodeWithText(DriftWordReplayProtocol.generateInspectionReport(decoded.replay, dictionary)).assertExists()
    }

    @Test
    fun personalBestScreenShowsTheBestRunsScoreAndWords() {
        val words = saveRun(seed = 51, words = 4)
        saveRun(seed = 52, words = 1)
        // Waits until a 4 sits beside the HIGH label, meaning the best has loaded.
        eventually { compose.onNode(hasText("4") and hasAnySibling(hasText("HIGH"))).assertExists() }
        click("HIGH")
        compose.onNodeWithText("HIGH SCORE").assertExists()
        compose.onNode(hasText("4") and hasAnySibling(hasText("ALL-TIME HIGH SCORE"))).assertExists()
        click("VIEW WORDS")
        // Each row of the word list is the word beside its length.
        val rows = compose.onAllNodes(hasAnySibling(hasText("5")) and !hasText("5")).fetchSemanticsNodes()
        assertEquals(words, rows.map { it.config[SemanticsProperties.Text].single().text })
    }
}
