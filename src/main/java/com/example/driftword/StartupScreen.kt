/*
 * Builds the start screen: a demo board that fades in and traces sample five-letter words along
 * strict paths, a menu row above it, a marquee that moves from a tagline to a hint and a rankings
 * ticker, and a full-screen world leaderboard overlay. StartupScreen owns the overlay flag and the
 * measured board layout, and passes DemoBoardController one callback that opens the leaderboard
 * and one that reports the layout. DemoBoardController runs two endless effects, one cycling demo
 * words and one stepping the marquee phases. It hands the state holders themselves to
 * DemoBoardBoxContent. drawTrailPath turns fractional start and end progress values into a
 * smoothed stroke between cell centers.
 */
package com.example.driftword

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animate
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.draw.alpha
import kotlinx.coroutines.Dispatchers
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow

/**
 * Length of the 0 to 1 alpha fade of the whole demo area, driven by revealProgress in
 * StartupScreen.
 */
private const val STARTUP_FADE_MS = 800
/**
 * createSingleWordDemoBoard fills a grid of this many rows and columns, so every strict path cell
 * must fall in 0 until 5.
 */
private const val STARTUP_GRID_SIZE = 5
/**
 * Filler letters for cells off the path; a filler can match a letter of the demo word by chance.
 */
private val startupAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"

// Strict paths from the rules, as (row, col) pairs.
private val PREMAPPED_STRICT_PATHS: List<List<Pair<Int, Int>>> by lazy {
    // `by lazy` converts the rule paths once, on first use, into (row, col) pairs, the same key
    // form that demoPath and the cellPlacements map use.
    DriftWordRules.strictPaths.map { p -> p.map { c -> c.row to c.col } }
}

// A demo board: the word laid along one strict path picked at random, every other cell a random
// letter.
fun createSingleWordDemoBoard(word: String): StartupDemoBoard {
    // random() needs at least one strict path. The word is read as word[index] for every path
    // cell, so it needs at least as many letters as the chosen path has cells.
    val path = PREMAPPED_STRICT_PATHS.random()
    // Every cell starts as a random letter; the next line then overwrites only the path cells.
    val grid = Array(STARTUP_GRID_SIZE) { CharArray(STARTUP_GRID_SIZE) { startupAlphabet.random() } }
    // Path cell i receives letter i, so reading the cells in path order spells the word.
    path.forEachIndexed { index, (row, col) -> grid[row][col] = word[index] }
    // The path is returned with the board so the animation traces the same cells the letters were
    // written into.
    return StartupDemoBoard(rows = grid.map { String(it) }, word = word, path = path)
}

// Moves a demo head from 0 to steps, one step per stepMs, reporting each frame's position.
suspend fun animateDemoPath(steps: Int, stepMs: Long, onStep: (Float) -> Unit) {
    // A linear tween of steps × stepMs milliseconds makes the value grow by 1 every stepMs. For 5
    // steps at 200 ms the tween runs 1000 ms and reports 2.0 at 400 ms. The call suspends until
    // the tween ends or the caller is cancelled.
    animate(0f, steps.toFloat(), animationSpec = tween((steps * stepMs).toInt(), easing = LinearEasing)) { value, _ ->
        onStep(value)
    }
}

@Composable
fun StartupScreen(
    onPlay: () -> Unit,
    onDailyDrift: () -> Unit,
    onNavigateToChallenges: () -> Unit,
    onNavigateToPersonalBest: () -> Unit,
    playerName: String,
    flagCode: String,
    onChangeName: () -> Unit,
    personalBestScore: Int = 0,
    challengeCount: Int = 0,
    playerId: String = "",
    worldRecordScore: Int = 0,
    worldRank: Int = 0,
    leaderboardEntries: List<GlobalLeaderboardEntry> = emptyList(),
    leaderboardLoading: Boolean = false,
    leaderboardError: Boolean = false,
    onRefreshLeaderboard: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // rememberSaveable keeps the overlay open when the screen state is saved and restored.
    var showLeaderboard by rememberSaveable { mutableStateOf(false) }
    // The handler is enabled only while the overlay is shown, so Back closes the overlay first and
    // otherwise passes through.
    BackHandler(enabled = showLeaderboard) { showLeaderboard = false }
    // remember has no keys, so the label is formatted once, in the default locale, and keeps that
    // value for as long as this screen stays in composition.
    val demoDate = remember {
        SimpleDateFormat("d MMM", Locale.getDefault()).format(Date()).uppercase(Locale.ROOT)
    }
    val animationState = rememberBoardRenderAnimationState(
        config = BoardAnimationConfig.STARTUP
    )
    // Stays null until the demo board reports its measured layout through trackLayout.
    // HexPassiveGrid and the overlay width both read it.
    var boardLayout by remember { mutableStateOf<BoardLayout?>(null) }
    // Target for the fade. It starts at 0 and the effect below sets it to 1, so
    // animateFloatAsState runs one 800 ms fade from 0 to 1. A plain remember means a screen that
    // re-enters composition fades in again.
    var revealStarted by remember { mutableFloatStateOf(0f) }
    val revealProgress by animateFloatAsState(
        targetValue = revealStarted,
        animationSpec = tween(durationMillis = STARTUP_FADE_MS),
        label = "startup-board-alpha"
    )

    // The Unit key runs this once each time the screen enters composition, after the first frame
    // has used the target 0.
    LaunchedEffect(Unit) {
        revealStarted = 1f
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(DriftWordColors.Background)
            .padding(horizontal = 10.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // The passive grid is placed first, so Box draws it beneath the demo board.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            HexPassiveGrid(
                mode = PassiveGridMode.STARTUP,
                activeLayout = boardLayout
            )

            // The lambda is rebuilt when the loading flag or the refresh callback changes, so it
            // never checks a stale loading value. A refresh is skipped while one is already
            // loading, and the overlay opens in both cases.
            val openLeaderboard = remember(leaderboardLoading, onRefreshLeaderboard) {
                {
                    if (!leaderboardLoading) {
                        onRefreshLeaderboard()
                    }
                    showLeaderboard = true
                }
            }

            // With no keys, the same lambda instance is kept across recompositions. Writing
            // boardLayout recomposes this screen, which feeds HexPassiveGrid and the overlay
            // width.
            val trackLayout = remember {
                { measuredLayout: BoardLayout ->
                    boardLayout = measuredLayout
                }
            }

            DemoBoardController(
                boardAlpha = revealProgress,
                boardAnimation = animationState,
                todayDate = demoDate,
                personalBestScore = personalBestScore,
                worldRecordScore = worldRecordScore,
                worldRank = worldRank,
                playerName = playerName,
                flagCode = flagCode,
                leaderboardEntries = leaderboardEntries,
                onShowLeaderboard = openLeaderboard,
                onPlay = onPlay,
                onDailyDrift = onDailyDrift,
                onNavigateToChallenges = onNavigateToChallenges,
                onNavigateToPersonalBest = onNavigateToPersonalBest,
                onChangeName = onChangeName,
                onLayoutActive = trackLayout
            )
        }

        // Placed after the inner Box, so the overlay draws above the board and the passive grid.
        if (showLeaderboard) {
            // 320 dp is used until the board has reported its measured width.
            val boardWidth = boardLayout?.boardWidth ?: 320.dp
            GlobalLeaderboardOverlay(
                width = boardWidth,
                entries = leaderboardEntries,
                loading = leaderboardLoading,
                error = leaderboardError,
                playerId = playerId,
                onRetry = onRefreshLeaderboard,
                onDismiss = { showLeaderboard = false }
            )
        }
    }
}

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
    // The first board is built on the main thread during composition; later boards are built on
    // Dispatchers.Default in the word loop.
    var demoBoard by remember { mutableStateOf(createSingleWordDemoBoard("DRIFT")) }
    // Several values are kept both as a holder and as a delegate. The holder is passed to
    // DemoBoardBoxContent, which reads it itself, and the delegate lets this function write it.
    val currentWordState = remember { mutableStateOf("DRIFT") }
    var currentWord by currentWordState
    // -100 lies below every path step. The word loop resets the head and fade values to it before
    // each new board.
    val demoHeadState = remember { mutableFloatStateOf(-100f) }
    var demoHead by demoHeadState
    val demoFadeHeadState = remember { mutableFloatStateOf(-100f) }
    var demoFadeHead by demoFadeHeadState
    val demoPathState = remember { mutableStateOf<List<Pair<Int, Int>>>(emptyList()) }
    var demoPath by demoPathState
    // Index into the normal messages. There is only one message, so `marqueeIndex + 1 < size` is
    // never true and every tick in hint mode completes a cycle.
    val marqueeIndexState = remember { mutableStateOf(0) }
    var marqueeIndex by marqueeIndexState
    var marqueeCycleCount by remember { mutableStateOf(0) }
    val marqueeModeState = remember { mutableStateOf(0) }
    var marqueeMode by marqueeModeState
    var showTagline by remember { mutableStateOf(true) }
    var startTagline by remember { mutableStateOf(false) }
    // Remembered so the list keeps one identity and does not restart the marquee effect, which
    // uses it as a key.
    val normalMessages = remember { listOf("CLICK TO SEE TOP DRIFTERS") }

    // Rankings train: the top three entries, then the player when ranked.
    val rankingsTrain = remember(worldRank, leaderboardEntries, playerName, flagCode, personalBestScore) {
        // With no entries the train is an empty string. marqueeMessages and the marquee loop treat
        // that as "no train" through isNotBlank.
        if (leaderboardEntries.isNotEmpty()) {
            val entries = leaderboardEntries.take(3).mapIndexed { index, entry ->
                val flag = CountryData.getCountryByCode(entry.avatarId)?.emoji ?: "\uD83C\uDFF3\uFE0F"
                // A rank of zero or less is treated as missing, and the list position is used
                // instead. For example, the third entry with rank 0 becomes 3.
                val rank = entry.rank.takeIf { it > 0 } ?: (index + 1)
                val ordinal = getOrdinalLabel(rank)
                // The medal follows list position, not the rank value.
                val medal = when (index) {
                    0 -> "\uD83C\uDFC6"
                    1 -> "\uD83E\uDD48"
                    2 -> "\uD83E\uDD49"
                    else -> ""
                }
                "$ordinal $flag ${entry.displayName.uppercase(Locale.ROOT)} $medal"
            }.toMutableList()
            // The player's segment is appended whenever worldRank is positive, whether or not the
            // player already appears among the first three.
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

    // First match wins. Before startTagline the marquee is blank, then it shows the tagline, then
    // the train in mode 1 if one exists, and otherwise the hint. Mode 1 with a blank train also
    // falls through to the hint.
    val marqueeMessages = when {
        !startTagline -> listOf("")
        showTagline -> listOf("It's a play on words")
        marqueeMode == 1 && rankingsTrain.isNotBlank() -> listOf(rankingsTrain)
        else -> normalMessages
    }

    // Each phase flips one of its own keys and returns, so the effect restarts in the next phase:
    // 120 ms blank, 3 s tagline, then the loop below. A change to rankingsTrain also restarts it from
    // a fresh loop.
    LaunchedEffect(startTagline, showTagline, normalMessages, rankingsTrain) {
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
        // These are reset each time the loop is entered, so a changed rankingsTrain always
        // restarts from hint mode.
        marqueeIndex = 0
        marqueeCycleCount = 0
        marqueeMode = 0
        while (true) {
            val showingTrain = marqueeMode == 1 && rankingsTrain.isNotBlank()
            // The train is held for 50 s and the hint for 4.8 s per tick.
            delay(if (showingTrain) 50000L else 4800L)
            // With one hint message, the first 4.8 s tick sets the cycle count to 1 and, if a
            // train exists, switches to mode 1. After 50 s the else branch returns to mode 0, so
            // the marquee alternates a 4.8 s hint with a 50 s train. With no train it stays in
            // mode 0 and only the count grows.
            if (marqueeMode == 0) {
                if (marqueeIndex + 1 < normalMessages.size) {
                    marqueeIndex++
                } else {
                    marqueeIndex = 0
                    marqueeCycleCount++
                    if (marqueeCycleCount >= 1 && rankingsTrain.isNotBlank()) {
                        marqueeMode = 1
                    }
                }
            } else {
                marqueeMode = 0
                marqueeCycleCount = 0
                marqueeIndex = 0
            }
        }
    }

    // Cells are rebuilt only when a new board object is assigned. Row and column come from the
    // character's position in each row string.
    val boardCells = remember(demoBoard) {
        demoBoard.rows.flatMapIndexed { row, line ->
            line.mapIndexed { col, ch -> HexCellModel(row, col, ch.toString()) }
        }
    }

    // Menu cells sit in the row above the board (row -1).
    val menuCells = remember(personalBestScore, todayDate) {
        // Keyed on personalBestScore so the HIGH label shows the current best. Each label splits
        // into two lines at the newline.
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
        // The wait equals STARTUP_FADE_MS, so the first trace starts about when the board fade
        // ends.
        delay(800L)
        val words = listOf(
            "DRIFT", "WORDS", "SWIPE", "TOUCH", "FOUND",
            "WORDS", "RARER", "WORDS", "AWARD", "EXTRA", "CLOCK"
        )
        var index = 0
        while (true) {
            // Modulo cycles through the list. WORDS appears three times, so it is shown more often
            // than the other words.
            val word = words[index % words.size]
            currentWord = word
            // The path and both progress values are cleared before the board is swapped, so the
            // old trail never draws over the new letters.
            demoPath = emptyList()
            demoHead = -100f
            demoFadeHead = -100f
            // The board is built off the main thread, and the assignment happens after withContext
            // returns to the effect's dispatcher.
            demoBoard = withContext(Dispatchers.Default) { createSingleWordDemoBoard(word) }
            // The short pause lets the new letters appear with no path before the path is set.
            delay(10L)
            demoPath = demoBoard.path
            // TOUCH is traced at 400 ms per cell, so five cells take 2 s instead of 1 s.
            val stepMs = if (word == "TOUCH") 400L else 200L
            // The head value runs from 0 to the path length. For five cells at 200 ms it ends at
            // 5.0 after 1000 ms.
            animateDemoPath(demoBoard.path.size, stepMs) { demoHead = it }
            // Starts only after the head finishes, because both calls suspend in order. It runs
            // one step past the path, so five cells take 6 × 160 = 960 ms.
            animateDemoPath(demoBoard.path.size + 1, 160L) { demoFadeHead = it }
            // The finished word is held for 1.2 s. One five-letter word at 200 ms per cell takes
            // about 10 + 1000 + 960 + 1200 ms plus board building.
            delay(1200L)
            index++
        }
    }

    // The fade alpha applies to the whole area, including the menu cells and the marquee, not just
    // the letter grid.
    BoxWithConstraints(modifier = Modifier.fillMaxSize().alpha(boardAlpha)) {
        DemoBoardBoxContent(
            onBoardLayout = onLayoutActive,
            cells = boardCells,
            menuCells = menuCells,
            revealSteps = demoPathState,
            progress = demoHeadState,
            fadeHead = demoFadeHeadState,
            mode = currentWordState,
            renderState = boardAnimation,
            marqueeMessages = marqueeMessages,
            rankingsTrain = rankingsTrain,
            onDriftWorld = onShowLeaderboard,
            playerName = playerName,
            flagCode = flagCode,
            onChangeName = onChangeName,
            marqueeIndex = marqueeIndexState,
            marqueeMode = marqueeModeState,
            onPlayMatch = onNavigateToChallenges,
            onPlaySolo = onPlay,
            onDailyDrift = onDailyDrift,
            onHighScore = onNavigateToPersonalBest,
            phase = 0,
            boxWithConstraints = this
        )
    }
}

fun emptyAction() = Unit

/**
 * Sets both axes to the same factor. scaleLayerHint and scaleLayerTile below have identical
 * bodies.
 */
fun scaleLayerBoard(scale: Float, layer: GraphicsLayerScope) {
    layer.scaleX = scale
    layer.scaleY = scale
}

fun invokeAction(action: () -> Unit) {
    action()
}

/**
 * The two progress values are fractional indexes into the trail. The integer part picks a cell
 * center and the fraction moves partway toward the next center; only the part between start and
 * end is stroked.
 */
fun DrawScope.drawTrailPath(
    boardLayout: BoardLayout,
    trailPath: Path,
    completedTrailPoints: MutableState<List<Pair<Int, Int>>>,
    cellPlacements: Map<Pair<Int, Int>, CellPlacement>,
    trailStartProgress: MutableFloatState,
    trailEndProgress: MutableFloatState,
    activeSwipeMode: MutableState<String>,
) {
    val hexWidthPx = boardLayout.hexWidth.toPx()
    val hexHeightPx = boardLayout.hexHeight.toPx()
    // Placements give each hex's top-left corner, so half the hex size is added to reach its
    // center. mapNotNull drops points with no placement, so the progress indexes refer to the
    // remaining centers.
    val trailCenters = completedTrailPoints.value.mapNotNull { key ->
        cellPlacements[key]?.let { placement ->
            Offset(
                x = placement.x.toPx() + hexWidthPx * 0.5f,
                y = placement.y.toPx() + hexHeightPx * 0.5f,
            )
        }
    }

    val startProgress = trailStartProgress.floatValue
    // A negative start, such as the -100 reset value, draws from the first center with no
    // fraction.
    val startIndex = if (startProgress >= 0f) {
        startProgress.toInt()
    } else {
        0
    }

    val endProgress = trailEndProgress.floatValue
    // Clamped to the last center. An end of 5.0 with five centers becomes index 4.
    val endIndex = endProgress.toInt().coerceIn(0, trailCenters.lastIndex)

    // A start past the end draws nothing. For example, start 5.0 with end clamped to 4 returns
    // here.
    if (startIndex > endIndex) return

    // In TOUCH mode the end fraction is dropped, so the trail's end jumps from center to center
    // instead of gliding.
    val endFraction = if (activeSwipeMode.value == "TOUCH") 0f else endProgress % 1f
    val startFraction = if (startProgress >= 0f) startProgress % 1f else 0f

    val visibleTrailCenters = buildList {
        // First point, moved toward the next center by the start fraction
        add(
            if (startIndex < trailCenters.lastIndex && startFraction > 0.001f) {
                val start = trailCenters[startIndex]
                val end = trailCenters[startIndex + 1]
                start + (end - start) * startFraction
            } else {
                trailCenters[startIndex]
            }
        )

        // Pass middle points that are fully drawn
        for (i in (startIndex + 1)..endIndex) {
            add(trailCenters[i])
        }

        // Partial segment toward the next center at the trail's end
        if (endIndex < trailCenters.lastIndex && endFraction > 0.001f) {
            val start = trailCenters[endIndex]
            val end = trailCenters[endIndex + 1]
            add(start + (end - start) * endFraction)
        }
    }

    // One point cannot form a stroke. For example, start 2.0 and end 2.0 with no fractions give a
    // single point and draw nothing.
    if (visibleTrailCenters.size < 2) return

    // The same Path object is reused between draws, so it is cleared first to keep earlier trails
    // from piling up.
    trailPath.reset()
    trailPath.moveTo(visibleTrailCenters.first().x, visibleTrailCenters.first().y)

    if (visibleTrailCenters.size == 2) {
        trailPath.lineTo(visibleTrailCenters.last().x, visibleTrailCenters.last().y)
    } else {
        // Each inner point is the control point of a quadratic curve running from the midpoint of
        // its incoming segment to the midpoint of its outgoing one. The curve therefore rounds
        // each corner instead of passing through it, and straight legs join the two ends.
        for (i in 1 until visibleTrailCenters.lastIndex) {
            val prev = visibleTrailCenters[i - 1]
            val current = visibleTrailCenters[i]
            val next = visibleTrailCenters[i + 1]

            // Calculate midpoints to smoothly bridge quadratic corners
            val startMidX = (prev.x + current.x) * 0.5f
            val startMidY = (prev.y + current.y) * 0.5f
            val endMidX = (current.x + next.x) * 0.5f
            val endMidY = (current.y + next.y) * 0.5f

            if (i == 1) {
                trailPath.lineTo(startMidX, startMidY)
            }
            trailPath.quadraticTo(current.x, current.y, endMidX, endMidY)
        }
        trailPath.lineTo(visibleTrailCenters.last().x, visibleTrailCenters.last().y)
    }

    // The wide glow is drawn first and the thin core on top of it. Widths scale with the smaller
    // canvas side: a 400 px side gives 32 px and 12 px.
    drawPath(
        path = trailPath,
        color = DriftWordColors.AcceptedTrailGlow,
        style = Stroke(
            width = size.minDimension * 0.08f,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        ),
    )
    drawPath(
        path = trailPath,
        color = DriftWordColors.AcceptedTrailCore,
        style = Stroke(
            width = size.minDimension * 0.03f,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        ),
    )
}

fun scaleLayerHint(scale: Float, layer: GraphicsLayerScope) {
    layer.scaleX = scale
    layer.scaleY = scale
}

fun scaleLayerTile(scale: Float, layer: GraphicsLayerScope) {
    layer.scaleX = scale
    layer.scaleY = scale
}

/**
 * Only small tiles with multi-line labels are scaled to 0.88. In every other case the layer's
 * scale is left untouched rather than reset.
 */
fun shrinkMultilineLayer(text: String, isLarge: Boolean, layer: GraphicsLayerScope) {
    // Multi-line labels on small tiles are drawn slightly smaller
    if (text.contains('\n') && !isLarge) {
        layer.scaleX = 0.88f
        layer.scaleY = 0.88f
    }
}

/**
 * Shows the ranked list in a centered panel over a dark scrim. Entries take priority over the
 * loading text, and a retry button appears when the list is empty after loading. A tap on the
 * scrim or on the close mark dismisses the overlay.
 */
@Composable
private fun GlobalLeaderboardOverlay(
    width: Dp,
    entries: List<GlobalLeaderboardEntry>,
    loading: Boolean,
    error: Boolean,
    playerId: String,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    val listState = rememberLazyListState()
    // Auto-scroll is armed only for 15 or more entries. Because remember is keyed on entries, a
    // new list arms it again even after a touch turned it off.
    var autoScrollEnabled by remember(entries) { mutableStateOf(entries.size >= 15) }
    val interactionSource = listState.interactionSource
    val isPressed by interactionSource.collectIsPressedAsState()
    val isDragged by interactionSource.collectIsDraggedAsState()
    // Any user touch on the list stops the auto-scroll for good.
    if ((isPressed || isDragged) && autoScrollEnabled) autoScrollEnabled = false

    val density = LocalDensity.current
    // A change of the flag cancels the running loop and restarts the effect. When the flag is
    // false the effect returns at once.
    LaunchedEffect(autoScrollEnabled) {
        if (!autoScrollEnabled) return@LaunchedEffect
        // The list stays still for 5 s before it starts moving.
        delay(5000L)
        val speedPx = with(density) { 32.dp.toPx() }
        // Each frame scrolls by speed × elapsed seconds. At density 2 the speed is 64 px per
        // second, so a 16 ms frame moves about 1 px. At the end of the list scrollBy moves
        // nothing, and the loop keeps running until a touch or disposal stops it.
        var prev = withFrameNanos { it }
        while (autoScrollEnabled) {
            val now = withFrameNanos { it }
            listState.scrollBy(speedPx * ((now - prev) / 1_000_000_000f))
            prev = now
        }
    }

    // A tap on the dark area around the panel dismisses the overlay.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.76f))
            .clickable(onClick = { dismissOverlay(onDismiss) }),
        contentAlignment = Alignment.Center
    ) {
        // The panel has its own clickable that does nothing, so taps inside it are consumed and
        // never reach the scrim's dismiss handler.
        Column(
            modifier = Modifier
                .width(width)
                .clip(RoundedCornerShape(14.dp))
                .background(
                    brush = Brush.verticalGradient(
                        listOf(
                            DriftWordColors.HexFacetLight.copy(alpha = 0.98f),
                            DriftWordColors.HexFill.copy(alpha = 0.99f),
                            DriftWordColors.HexFillDark.copy(alpha = 0.99f),
                        )
                    ),
                    shape = RoundedCornerShape(14.dp)
                )
                .border(3.dp, DriftWordColors.GoldBase, RoundedCornerShape(14.dp))
                .clickable(onClick = { rowClick() })
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = "WORLD TOP DRIFTERS",
                    modifier = Modifier.align(Alignment.CenterStart),
                    color = DriftWordColors.GoldHot,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.2.sp,
                )
                // The close mark calls the same dismiss callback as the scrim.
                Text(
                    text = "×",
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .clip(CircleShape)
                        .clickable(onClick = { closeOverlay(onDismiss) })
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(8.dp))
            // Aligned column header row.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The 38 dp rank column and 64 dp score column line up with the 38 dp rank text in
                // each row built by buildEntries.
                Text(
                    text = "#",
                    modifier = Modifier.align(Alignment.CenterStart).width(38.dp),
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "PLAYER",
                    modifier = Modifier.align(Alignment.CenterStart)
                        .fillMaxWidth()
                        .padding(start = 38.dp, end = 64.dp),
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.8.sp,
                )
                Text(
                    text = "SCORE",
                    modifier = Modifier.align(Alignment.CenterEnd).width(64.dp),
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.8.sp,
                    textAlign = TextAlign.End,
                )
            }
            Spacer(Modifier.height(4.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(DriftWordColors.GoldBase.copy(alpha = 0.45f))
            )
            Spacer(Modifier.height(4.dp))

            // Entries are shown whenever any exist, even while a refresh is loading or after an
            // error.
            if (entries.isNotEmpty()) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(310.dp),
                    state = listState,
                ) { buildEntries(entries, playerId, this) }
            } else if (loading) {
                Text(
                    text = "LOADING WORLD RANKINGS…",
                    modifier = Modifier.padding(vertical = 72.dp),
                    color = Color.White.copy(alpha = 0.78f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.8.sp,
                )
            } else {
                // Error or empty after load — show retry instead of a silent blank.
                val msg = if (error) "WORLD RANKINGS UNAVAILABLE" else "NO WORLD RECORDS YET"
                Text(
                    text = msg,
                    modifier = Modifier.padding(top = 56.dp, bottom = 18.dp),
                    color = Color.White.copy(alpha = 0.78f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Retry only calls onRetry. What the overlay shows next depends on the loading,
                // error and entries values passed back in.
                Text(
                    text = "TAP TO RETRY",
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .border(1.dp, DriftWordColors.GoldBase, RoundedCornerShape(8.dp))
                        .clickable(onClick = { retryLoad(onRetry) })
                        .padding(horizontal = 18.dp, vertical = 9.dp),
                    color = DriftWordColors.GoldHot,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 0.8.sp,
                )
                Spacer(Modifier.height(48.dp))
            }
        }
    }
}

private fun dismissOverlay(onDismiss: () -> Unit) {
    onDismiss()
}

private fun rowClick() { /* prevent dismissal when clicking inside panel */ }

private fun closeOverlay(onDismiss: () -> Unit) {
    onDismiss()
}

private fun buildEntries(
    entries: List<GlobalLeaderboardEntry>,
    currentPlayerId: String,
    scope: LazyListScope,
) {
    // The key joins index, name and score. The index keeps keys unique even when two entries share
    // a name and score.
    scope.itemsIndexed(
        entries,
        key = { idx, entry -> "${idx}_${entry.displayName}_${entry.pbScore}" },
    ) { index, entry ->
        val isCurrentPlayer = entry.playerId == currentPlayerId
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(
                    if (isCurrentPlayer) DriftWordColors.GoldBase.copy(alpha = 0.18f)
                    else Color.White.copy(alpha = if (index % 2 == 0) 0.06f else 0.03f)
                )
                .border(
                    width = if (isCurrentPlayer) 1.5.dp else 0.dp,
                    color = if (isCurrentPlayer) DriftWordColors.GoldBase else Color.Transparent,
                    shape = RoundedCornerShape(10.dp)
                )
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Medals and numbers follow list position, not entry.rank. The fourth row shows "4.".
            val medal = when (index) {
                0 -> "🥇"; 1 -> "🥈"; 2 -> "🥉"; else -> ""
            }
            Text(
                text = if (medal.isNotEmpty()) "$medal " else "${index + 1}.",
                color = if (index < 3) DriftWordColors.GoldHot else Color.White.copy(alpha = 0.75f),
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.width(38.dp),
            )
            // Names longer than 15 characters are cut to 15 and end with an ellipsis. An
            // 18-character name shows its first 15 characters plus "…", and the width-based
            // ellipsis still applies if even that does not fit.
            Text(
                text = entry.displayName.take(15) + if (entry.displayName.length > 15) "…" else "",
                color = if (isCurrentPlayer) DriftWordColors.GoldHot else Color.White.copy(alpha = 0.88f),
                fontSize = 12.sp,
                fontWeight = if (isCurrentPlayer) FontWeight.ExtraBold else FontWeight.Bold,
                letterSpacing = 0.3.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = entry.pbScore.toString(),
                color = if (isCurrentPlayer) DriftWordColors.GoldHot else DriftWordColors.GoldBase,
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}

private fun retryLoad(onRetry: () -> Unit) {
    onRetry()
}
