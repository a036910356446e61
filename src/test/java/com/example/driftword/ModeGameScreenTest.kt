/*
 * Drives ModeGameScreen under Robolectric through the Compose test rule with a paused main clock,
 * tapping hex cells by their cell_row_column test tags. startGame renders the screen on a fixed
 * seed and also builds the same opening session with createInitialGameSession. The test can then
 * work out the expected words and the next board from the rules functions and compare them with
 * what the screen shows. A separate test checks that the leaderboard ticker places a copy of its
 * text past the left edge when its header is wide.
 */
package com.example.driftword

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlin.math.roundToInt
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModeGameScreenTest {
    private val rule = createComposeRule()

    // The compose rule hosts its content in a ComponentActivity, which the app's manifest does not
    // declare; it is registered with the package manager before the rule starts it.
    private val registerHostActivity = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val context = ApplicationProvider.getApplicationContext<Context>()
                shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(registerHostActivity).around(rule)

    /**
     * Shared by the rendered screen and the expected session, so both start from the same board.
     */
    private val seed = 1234L

    // Starts a game on a fixed seed and returns the dictionary and the same opening session.
    private fun startGame(): Pair<Dictionary, GameSessionState> {
        DriftWordDictionaryAssets.attach(ApplicationProvider.getApplicationContext())
        val dictionary = Dictionary.get()
        // With auto-advance off, the clock moves only when the test advances it. The 500 ms step
        // below is all the time the screen gets before the first tap.
        rule.mainClock.autoAdvance = false
        rule.setContent {
            ModeGameScreen(dictionary = dictionary, identity = PlayerIdentity("", "TESTER", "US"), explicitSeed = seed)
        }
        rule.mainClock.advanceTimeBy(500)
        return dictionary to createInitialGameSession(dictionary, seed)
    }

    /**
     * Each tap is followed by one frame, so the selection updates before the next cell is tapped.
     * The final 1000 ms is the time the screen has to act on the finished path before the test
     * checks the result.
     */
    private fun tapPath(path: List<Pair<Int, Int>>) {
        path.forEach { (row, column) ->
            rule.onNodeWithTag("cell_${row}_$column").performClick()
            rule.mainClock.advanceTimeByFrame()
        }
        rule.mainClock.advanceTimeBy(1000)
    }

    /**
     * Finds each letter as a node with that text under the node tagged for its cell, so the letter
     * may sit in any child of the cell. Rows are indexed from 0 by list position and columns by
     * character position.
     */
    private fun assertBoardShows(rows: List<String>) {
        rows.forEachIndexed { row, letters ->
            letters.forEachIndexed { column, letter ->
                rule.onNode(hasAnyAncestor(hasTestTag("cell_${row}_$column")) and hasText(letter.toString())).assertExists()
            }
        }
    }

    @Test
    fun legalWordScoresAndRefillsTheBoard() {
        val (dictionary, session) = startGame()
        // Takes the first legal word on the opening board; its path is a list of row and column
        // pairs.
        val word = findLegalWordsOnBoard(session, dictionary).first()
        tapPath(word.path)
        // One accepted word makes the score read 1.
        rule.onNodeWithTag("score").assertTextEquals("1")
        // The expected board comes from committing the same path to the opening session, so the
        // screen matches it only if both refill the board the same way.
        val path = word.path.map { (row, column) -> HexCellModel(row, column, session.boardRows[row][column].toString()) }
        assertBoardShows(commitAcceptedSubmission(session, path, dictionary).nextSession.boardRows)
    }

    @Test
    fun tickerCopiesReachTheLeftEdgeOfAWideHeader() {
        rule.mainClock.autoAdvance = false
        // Starts at 2000 px so the ticker text can be measured on the first frame.
        var widthPx by mutableIntStateOf(2000)
        rule.setContent {
            Box(Modifier.width(with(LocalDensity.current) { widthPx.toDp() })) { LeaderboardTickerTrain(message = "AB") }
        }
        rule.mainClock.advanceTimeByFrame()
        // The width in pixels of one rendered copy of the message.
        val chunk = rule.onAllNodesWithText("AB").fetchSemanticsNodes().first().size.width
        // 96 dp converted to pixels at the test density.
        val spacing = (96 * rule.density.density).roundToInt()
        // One loop and a remainder wider than the gap between copies.
        widthPx = chunk + spacing + spacing + chunk / 2
        rule.mainClock.advanceTimeByFrame()
        // Passes if any copy starts left of the root's origin, meaning one copy reaches past the
        // left edge.
        assertTrue(rule.onAllNodesWithText("AB").fetchSemanticsNodes().any { it.positionInRoot.x < 0 })
    }

    @Test
    fun illegalPathIsRejected() {
        val (dictionary, session) = startGame()
        // Takes the first strict path whose letters on the opening board do not form a valid word.
        // The cells of strictPaths have row and col fields, which are mapped here to pairs.
        val path = DriftWordRules.strictPaths.map { cells -> cells.map { it.row to it.col } }
            .first { cells -> !dictionary.isValid(cells.joinToString("") { (row, column) -> session.boardRows[row][column].toString() }) }
        tapPath(path)
        // A rejected path leaves the score at 0 and the board as it opened.
        rule.onNodeWithTag("score").assertTextEquals("0")
        assertBoardShows(session.boardRows)
    }
}
