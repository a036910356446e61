package com.example.driftword

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.Locale

// Drives the demo board on the start screen: the cycling demo words with their swipe
// animation, the tagline and the marquee that alternates with the rankings train.
@Composable
private fun DemoBoardController(
    boardAlpha: Float,
    boardAnimation: BoardRenderAnimationState,
    todayDate: String,
    personalBestScore: Int,
    worldRecordScore: Int,
    worldRank: Int,
    playerName: String,
    flagCode: String,
    leaderboardEntries: List<GlobalLeaderboardEntry>,
    onShowLeaderboard: () -> Unit,
    onPlay: () -> Unit,
    onDailyDrift: () -> Unit,
    onNavigateToChallenges: () -> Unit,
    onNavigateToPersonalBest: () -> Unit,
    onChangeName: () -> Unit,
    onLayoutActive: (BoardLayout) -> Unit
) {
    var demoBoard by remember { mutableStateOf(createSingleWordDemoBoard("DRIFT")) }
    var currentWord by remember { mutableStateOf("DRIFT") }
    var demoHead by remember { mutableFloatStateOf(-100f) }
    var demoFadeHead by remember { mutableFloatStateOf(-100f) }
    var demoPath by remember { mutableStateOf<List<Pair<Int, Int>>>(emptyList()) }
    var marqueeIndex by remember { mutableStateOf(0) }
    var marqueeCycleCount by remember { mutableStateOf(0) }
    var marqueeMode by remember { mutableStateOf(0) }
    var showTagline by remember { mutableStateOf(true) }
    var startTagline by remember { mutableStateOf(false) }
    val normalMessages = remember { listOf("CLICK TO SEE TOP DRIFTERS") }

    // Rankings train: the top three entries, then the player when ranked.
    val top5Train = remember(worldRank, leaderboardEntries, playerName, flagCode, personalBestScore) {
        if (leaderboardEntries.isNotEmpty()) {
            val entries = leaderboardEntries.take(3).mapIndexed { index, entry ->
                val flag = CountryData.getCountryByCode(entry.avatarId)?.emoji ?: "\uD83C\uDFF3\uFE0F"
                // A rank of zero or below falls back to the list position, so the first entry
                // reads as rank 1.
                val rank = entry.rank.takeIf { it > 0 } ?: (index + 1)
                val ordinal = getOrdinalLabel(rank)
                val medal = when (index) {
                    0 -> "\uD83C\uDFC6"
                    1 -> "\uD83E\uDD48"
                    2 -> "\uD83E\uDD49"
                    else -> ""
                }
                "$ordinal $flag ${entry.displayName.uppercase(Locale.ROOT)} $medal"
            }.toMutableList()
            // The player is appended only when ranked. Otherwise the train shows just the top
            // three.
            if (worldRank > 0) {
                val flag = CountryData.getCountryByCode(flagCode)?.emoji ?: "\uD83C\uDFF3\uFE0F"
                val ordinal = getOrdinalLabel(worldRank)
                entries.add("$ordinal $flag ${playerName.uppercase(Locale.ROOT)} \uD83D\uDC4F")
            }
            "DriftWorld Rankings          \u2022          " +
                entries.joinToString("          \u2022          ") +
                "          \u2022          "
        } else {
            ""
        }
    }

    val marqueeMessages = when {
        !startTagline -> listOf("")
        showTagline -> listOf("It's a play on words")
        // A blank train falls back to the plain messages, matching the loop's own check.
        marqueeMode == 1 && top5Train.isNotBlank() -> listOf(top5Train)
        else -> normalMessages
    }

    // Each phase flips one of its own keys and returns, so the effect restarts in the next phase:
    // 120 ms blank, 3 s tagline, then the loop below. A change to top5Train also restarts it from
    // a fresh loop.
    LaunchedEffect(startTagline, showTagline, normalMessages, top5Train) {
        if (!startTagline) {
            delay(120L)
            startTagline = true
            return@LaunchedEffect
        }
        if (showTagline) {
            delay(3000L)
            showTagline = false
            return@LaunchedEffect
        }
        // Reset on every restart so a new train never resumes mid-cycle with stale counters.
        marqueeIndex = 0
        marqueeCycleCount = 0
        marqueeMode = 0
        while (true) {
            val showingTrain = marqueeMode == 1 && top5Train.isNotBlank()
            // The train stays up 50 s, each plain message 4.8 s. With the single plain message,
            // the cycle is 4.8 s of the prompt, then 50 s of the train.
            delay(if (showingTrain) 50000L else 4800L)
            if (marqueeMode == 0) {
                // normalMessages has one entry, so every tick wraps. After one full pass the train
                // takes over, but only when it is non-blank.
                if (marqueeIndex + 1 < normalMessages.size) {
                    marqueeIndex++
                } else {
                    marqueeIndex = 0
                    marqueeCycleCount++
                    if (marqueeCycleCount >= 1 && top5Train.isNotBlank()) {
                        marqueeMode = 1
                    }
                }
            } else {
                // After one train run, go back to plain messages with the counters cleared.
                marqueeMode = 0
                marqueeCycleCount = 0
                marqueeIndex = 0
            }
        }
    }

    val boardCells = remember(demoBoard) {
        demoBoard.rows.flatMapIndexed { row, line ->
            line.mapIndexed { col, ch -> HexCellModel(row, col, ch.toString()) }
        }
    }

    // Menu cells sit in the row above the board (row -1).
    val menuCells = remember(personalBestScore, todayDate) {
        mutableListOf(
            HexCellModel(-1, 0, "PLAY\nMATCH"),
            HexCellModel(-1, 1, "DRIFT\nWORLD"),
            HexCellModel(-1, 2, "HIGH\n$personalBestScore"),
            HexCellModel(-1, 3, "DAILY\nDRIFT"),
            HexCellModel(-1, 4, "PLAY\nSOLO")
        )
    }

    // Cycles the demo words forever: build the board off the main thread, trace the path, fade it.
    LaunchedEffect(Unit) {
        delay(800L)
        val words = listOf(
            "DRIFT", "WORDS", "SWIPE", "TOUCH", "FOUND",
            "WORDS", "RARER", "WORDS", "AWARD", "EXTRA", "CLOCK"
        )
        var index = 0
        while (true) {
            val word = words[index % words.size]
            currentWord = word
            demoPath = emptyList()
            // Resetting both heads to -100 puts them well before any path index ahead of the next
            // trace.
            demoHead = -100f
            demoFadeHead = -100f
            // The board is built on a background dispatcher. The assignment itself runs back on
            // the composition's context.
            demoBoard = withContext(Dispatchers.Default) { createSingleWordDemoBoard(word) }
            delay(10L)
            demoPath = demoBoard.path
            // TOUCH is traced at half speed, 400 ms per cell instead of 200.
            val stepMs = if (word == "TOUCH") 400L else 200L
            animateDemoPath(demoBoard.path.size, stepMs) { demoHead = it }
            // The fade runs one step past the path length, at 160 ms per step.
            animateDemoPath(demoBoard.path.size + 1, 160L) { demoFadeHead = it }
            delay(1200L)
            index++
        }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize().alpha(boardAlpha)) {
    }
}
