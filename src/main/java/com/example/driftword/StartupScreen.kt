package com.example.driftword

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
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

private const val STARTUP_FADE_MS = 800
private const val STARTUP_GRID_SIZE = 5
private val startupAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"

// Strict paths from the rules, as (row, col) pairs.
private val PREMAPPED_STRICT_PATHS: List<List<Pair<Int, Int>>> by lazy {
    // Runs once on first access; each path keeps its cell order.
    DriftWordRules.strictPaths.map { p -> p.map { c -> c.row to c.col } }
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
    // Saveable, so an open overlay survives configuration changes; Back closes it only while it is
    // shown and otherwise falls through.
    var showLeaderboard by rememberSaveable { mutableStateOf(false) }
    BackHandler(enabled = showLeaderboard) { showLeaderboard = false }
    // Computed once per entry into composition, so it does not roll over at midnight while the
    // screen stays open. Uppercasing with `Locale.ROOT` avoids locale-specific case rules, e.g. "3
    // Mar" becomes "3 MAR".
    val demoDate = remember {
        SimpleDateFormat("d MMM", Locale.getDefault()).format(Date()).uppercase(Locale.ROOT)
    }
    val animationState = rememberBoardRenderAnimationState(
        config = BoardAnimationConfig.STARTUP
    )
    var boardLayout by remember { mutableStateOf<BoardLayout?>(null) }
    // Starts at 0 and is set to 1 only after the first composition, so the tween runs visibly from
    // hidden to shown over 800 ms; starting at 1 would skip the fade.
    var revealStarted by remember { mutableFloatStateOf(0f) }
    val revealProgress by animateFloatAsState(
        targetValue = revealStarted,
        animationSpec = tween(durationMillis = 800),
        label = "startup-board-alpha"
    )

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
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            HexPassiveGrid(
                mode = PassiveGridMode.STARTUP,
                boardLayout = boardLayout
            )

            // Re-created when the loading flag changes, so the check reads the current value: a
            // refresh already in flight is not started twice, but the overlay still opens.
            val openLeaderboard = remember(leaderboardLoading, onRefreshLeaderboard) {
                {
                    if (!leaderboardLoading) {
                        onRefreshLeaderboard()
                    }
                    showLeaderboard = true
                }
            }

            // Remembered once so the callback passed down keeps the same identity across
            // recompositions.
            val trackLayout = remember {
                { measuredLayout: BoardLayout ->
                    boardLayout = measuredLayout
                }
            }

            DemoBoardController(
                progress = revealProgress,
                animationState = animationState,
                demoDate = demoDate,
                personalBestScore = personalBestScore,
                worldRecordScore = worldRecordScore,
                worldRank = worldRank,
                playerName = playerName,
                flagCode = flagCode,
                leaderboardEntries = leaderboardEntries,
                onOpenLeaderboard = openLeaderboard,
                onPlay = onPlay,
                onDailyDrift = onDailyDrift,
                onNavigateToChallenges = onNavigateToChallenges,
                onNavigateToPersonalBest = onNavigateToPersonalBest,
                onChangeName = onChangeName,
                onBoardLayout = trackLayout
            )
        }

        // Declared after the board so it draws above it inside the outer `Box`.
        if (showLeaderboard) {
            // Falls back to 320 dp until the board has reported its first measured layout.
            val boardWidth = boardLayout?.boardWidth ?: 320.dp
            GlobalLeaderboardOverlay(
                boardWidth = boardWidth,
                entries = leaderboardEntries,
                isLoading = leaderboardLoading,
                isError = leaderboardError,
                playerId = playerId,
                onRefresh = onRefreshLeaderboard,
                onDismiss = { showLeaderboard = false }
            )
        }
    }
}

@Composable
private fun GlobalLeaderboardOverlay(
    boardWidth: Dp,
    entries: List<GlobalLeaderboardEntry>,
    isLoading: Boolean,
    isError: Boolean,
    playerId: String,
    onRefresh: () -> Unit,
    onDismiss: () -> Unit
) {
    // Full-screen scrim at alpha 0x99 (153/255, about 60 % opacity) dims the board behind the
    // leaderboard.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x99030712)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .background(Color.Transparent)
        ) {
            GlobalLeaderboard(
                entries = entries,
                isLoading = isLoading,
                isError = isError,
                playerId = playerId,
                boardWidth = boardWidth,
                letterRows = 0,
                onRefresh = onRefresh,
                embedded = false,
                modifier = Modifier.fillMaxWidth(),
                headerActionLabel = "✕",
                onHeaderAction = onDismiss
            )
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

/**
 * Shows an empty, non-interactive board (`controlsEnabled` and all actions false) and plays the
 * scripted path animations over it in a loop over `DemoPathAnimationCoordinator.All`.
 */
@Composable
private fun DemoBoardController(
    progress: Float,
    animationState: BoardRenderAnimationState,
    demoDate: String,
    personalBestScore: Int,
    worldRecordScore: Int,
    worldRank: Int,
    playerName: String,
    flagCode: String,
    leaderboardEntries: List<GlobalLeaderboardEntry>,
    onOpenLeaderboard: () -> Unit,
    onPlay: () -> Unit,
    onDailyDrift: () -> Unit,
    onNavigateToChallenges: () -> Unit,
    onNavigateToPersonalBest: () -> Unit,
    onChangeName: () -> Unit,
    onBoardLayout: (BoardLayout) -> Unit
) {
    PopupTargetCenterHost(
        modifier = Modifier.fillMaxSize(),
        popupLifecycleKey = leaderboardEntries
    ) { markPopupTarget, popupCommitSink ->
        BoardShell(
            tiles = emptyList(),
            word = "",
            maxWordLength = null,
            currentLetterIndex = 0,
            pathLength = 0,
            letterCount = 0,
            hexLayout = { _, coordinate ->
                HexCoordinate(coordinate.col, coordinate.row + 6)
            },
            resolveLetter = { _, _ -> null },
            onNavigationLayout = onBoardLayout,
            revealProgress = progress,
            isSubmitting = false,
            canSubmitWord = false,
            canUndo = false,
            canRedo = false,
            canRecall = false,
            canClear = false,
            footer = {
                DemoFooterPanel()
            },
            controlsEnabled = false
        ) { layout ->
            val coordinates = layout.cells.map { it.coordinate }
            val boardRenderContext = rememberBoardRenderContext(
                mappingControlsEnabled = true,
                presentationRefreshToken = animationState.presentationRefreshToken,
                animationClock = animationState.clock,
                animationConfig = animationState.config
            )

            // Keyed on a fixed value, so the sequence starts once when this block enters
            // composition and is not restarted by recomposition; `layout` and `coordinates` are
            // the ones captured at launch.
            LaunchedEffect(DemoPathAnimationCoordinator.All) {
                // The same token goes to both `replay` and `await`, so each wait is matched to the
                // replay just started.
                val animationToken = 50000L

                delay(360L)
                DemoPathAnimationCoordinator.All.forEachIndexed { index, animation ->
                    withContext(NonCancellable) {
                        // Replay and popup-target marking run as one non-cancellable unit, so
                        // leaving the screen mid-step never leaves a replay started without its
                        // popup target marked.
                        animationState.replay(coordinates, boardRenderContext, animationToken)
                        markPopupTarget(
                            AppPopupTarget(
                                id = AppTutorialStep.LetterPool.id,
                                rect = layout.gridBounds,
                                shape = com.driftword.app.tutorial.AppPopupTargetShape.Rectangle,
                                cornerRadiusPx = 28f
                            )
                        )
                    }
                    // Waiting here before the pause means replays never overlap: each starts 340
                    // ms after the previous one finishes, and the first starts 360 ms after
                    // launch.
                    animation.await(layout, animationToken)
                    delay(340L)
                }

            }
            HexBoardGrid(
                cells = layout.cells,
                rowSpacingPx = layout.rowSpacingPx,
                tileSizePx = layout.tileSizePx,
                centerBias = layout.centerBias,
                selectedPath = emptyList(),
                highlightedCoordinate = null,
                highlightedLength = null,
                recallPathStaging = null,
                animationConfig = boardRenderContext.animationConfig,
                animationClock = boardRenderContext.animationClock,
                presentationRefreshToken = boardRenderContext.presentationRefreshToken,
                isSubmissionChoiceMode = false,
                isDragActive = false,
                canSubmitWord = false,
                enableSelectablePathInteractions = false,
                selectedPathCellGestures = false
            ) {}
        }
    }
}

@Composable
private fun DemoFooterPanel() {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Every handler is a no-op, so taps on this footer do nothing.
        DemoBottomNavBar(
            selectedTab = HexaNavTab.Play,
            canPlay = true,
            onPlay = {},
            onOpenDaily = {},
            onOpenChallenges = {},
            onOpenPersonalBest = {},
            onOpenSettings = {}
        )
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

/**
 * One cell in the laid-out hex board.
 */
private data class CellPlacement(
    val cell: BoardCell,
    val x: Dp,
    val y: Dp,
    val row: Int,
)

/**
 * Precomputed grid geometry.
 */
private data class BoardLayout(
    val hexWidth: Dp,
    val hexHeight: Dp,
    val rowSpacing: Dp,
    val columnSpacing: Dp,
    val boardWidth: Dp,
    val boardHeight: Dp,
)

@Composable
fun StartupScreen(startupViewModel: StartupViewModel = viewModel()) {
    val uiState by startupViewModel.uiState.collectAsState()
    val boardSnapshot = uiState.boardSnapshot
    val boardColumns = boardSnapshot?.columns ?: 0
    val boardRows = boardSnapshot?.rows ?: 0
    val boardCells = boardSnapshot?.cells.orEmpty()
    /**
     * A position that appears more than once keeps the last cell, because associateBy overwrites
     * earlier entries. The map is rebuilt only when the dimensions or the cell list change.
     */
    val cellsByPosition = remember(boardColumns, boardRows, boardCells) {
        boardCells.associateBy { it.column to it.row }
    }

    val formedWords = uiState.feedback.formedWords
    val feedbackCells = uiState.feedback.feedbackCells
    val moveHintUsed = uiState.session.moveHintUsed
    val bangHintUsed = uiState.session.bangHintUsed
    val activeHint = uiState.session.activeHint
    val pendingReconfigure = uiState.session.pendingReconfigure
    /**
     * Only the first feedback cell is used. Both coordinates are null when there are no feedback
     * cells.
     */
    val feedbackColumn = remember(feedbackCells) { feedbackCells.firstOrNull()?.column }
    val feedbackRow = remember(feedbackCells) { feedbackCells.firstOrNull()?.row }
    /**
     * Null whenever there is no active hint.
     */
    val moveHintColumn = remember(activeHint) { activeHint?.cell?.column }
    val moveHintRow = remember(activeHint) { activeHint?.cell?.row }
    val hintDirection = uiState.feedback.hintActivationDirection
    val currentSwipeDirection = uiState.feedback.currentSwipeDirection

    val clusterCells = uiState.feedback.selectedClusterCells

    var probeA by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var probeB by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var swipeStartOverlay by remember { mutableStateOf<Offset?>(null) }
    var swipeEndOverlay by remember { mutableStateOf<Offset?>(null) }
    var boardSize by remember { mutableStateOf(IntSize.Zero) }

    /**
     * The cluster counts as locked as soon as any cluster cell is selected.
     */
    val isClusterLocked = clusterCells.isNotEmpty()
    val showcaseScale = 1f
    val boardFrameScale = 0.9f

    val bunchPadding = 0.dp
    val bunchSpacing = 0.dp
    val boxWidth = 215.dp
    val infoGap = 10.dp
    val iconSize = 84.dp
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    colors = listOf(ScreenBackgroundStart, ScreenBackgroundEnd)
                )
            )
            .padding(24.dp)
    ) {
        val minLegendWidth = 88.dp
        // With 88dp per legend entry and zero spacing and padding, this is 88 * 8 = 704dp. It is
        // compared against the width left after the 24dp screen padding.
        val collapseThresholdWidth = minLegendWidth * 8 + bunchSpacing * 7 + bunchPadding * 2
        val shouldCollapseLegend = maxWidth < collapseThresholdWidth
        val widthScale = 1f
        val heightScale = 1f
        // With every factor at 1 this is 1.
        val boardScale = minOf(widthScale, heightScale) * showcaseScale

        // No board yet means only the loading text is shown. The return below skips the whole
        // card.
        if (boardSnapshot == null) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Loading board...",
                    color = PrimaryText,
                    fontFamily = displayFont,
                    fontSize = 28.sp,
                    letterSpacing = 3.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = "Searching for a solvable 12 by 12 puzzle.",
                    color = MutedText,
                    fontFamily = bodyFont,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )
            }
            return@BoxWithConstraints
        }

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {


            Column(
                modifier = Modifier
                    .fillMaxWidth(0.82f),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                // Both weighted spacers sit above the fixed-height card. They share any height the
                // card leaves, which keeps the card at the bottom of the column.
                Spacer(modifier = Modifier.weight(1f))



                Spacer(modifier = Modifier.weight(1f))

                Card(
                    modifier = Modifier
                        .fillMaxWidth(1f)
                        .height(640.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = PanelFill,
                        contentColor = PrimaryText
                    ),
                    border = BorderStroke(1.dp, PanelStroke),
                    shape = RoundedCornerShape(32.dp)
                ) {
                    Column(modifier = Modifier.padding(horizontal = 28.dp, vertical = 28.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Formed Words",
                                color = SecondaryText,
                                fontFamily = displayFont,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold,
                                letterSpacing = 5.sp
                            )
                            Spacer(modifier = Modifier.width(24.dp))
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(6.dp)
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(MainAccentColor.copy(alpha = 0.25f))
                            )
                        }

                        Spacer(modifier = Modifier.height(24.dp))

                        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                            val gap = infoGap

                            Row(
                                modifier = Modifier.fillMaxSize(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(gap)
                            ) {
                                Column(
                                    modifier = Modifier
                                        .width(boxWidth)
                                        .padding(top = bunchPadding / 2)
                                        .verticalScroll(rememberScrollState()),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    formedWords.forEachIndexed { index, word ->
                                        WordSurface(
                                            word = word,
                                            modifier = Modifier.padding(bottom = if (index == formedWords.lastIndex) 0.dp else bunchSpacing),
                                            isLarge = true,
                                            fontScale = 0.5f
                                        )
                                    }
                                }

                                Column(
                                    modifier = Modifier
                                        .width(minLegendWidth)
                                        .fillMaxWidth()
                                        .padding(horizontal = bunchPadding),
                                    verticalArrangement = Arrangement.spacedBy(bunchSpacing)
                                ) {
                                    LegendIcon(
                                        symbol = {
                                            Canvas(
                                                modifier = Modifier.size(iconSize)
                                            ) {
                                                drawPath(
                                                    path = DriftIcons.smiley,
                                                    color = MutedText
                                                )
                                            }
                                        },
                                        description = "Drift in one of six directions to rebuild the board.",
                                        title = "Swipe",
                                        iconSize = iconSize,
                                        boxWidth = boxWidth,
                                        isCollapsed = shouldCollapseLegend
                                    )
                                    LegendIcon(
                                        symbol = {
                                            Canvas(
                                                modifier = Modifier.size(iconSize)
                                            ) {
                                                drawPath(
                                                    path = DriftIcons.bang,
                                                    color = UiAccentWarm
                                                )
                                            }
                                        },
                                        description = "Reveals where the current rewrite will resolve.",
                                        title = "Peek Drift",
                                        iconSize = iconSize,
                                        boxWidth = boxWidth,
                                        isCollapsed = shouldCollapseLegend
                                    )
                                    LegendIcon(
                                        symbol = {
                                            Canvas(
                                                modifier = Modifier.size(iconSize)
                                            ) {
                                                // This inner ring has a radius of 28% of the canvas,
                                                // about 23.5dp for an 84dp icon. The arcs below have
                                                // no size given, so they span the whole canvas and
                                                // circle outside this ring.
                                                drawCircle(
                                                    color = UiAccentSoft8,
                                                    radius = size.minDimension * 0.28f,
                                                    style = Stroke(width = 4.dp.toPx())
                                                )
                                                // Angles are in degrees, clockwise from the right.
                                                // The three arcs cover -28 to 76, 62 to 180 and 155
                                                // to 250 degrees, so neighbouring arcs overlap.
                                                drawArc(
                                                    color = UiAccentSoft,
                                                    startAngle = -28f,
                                                    sweepAngle = 104f,
                                                    useCenter = false,
                                                    style = Stroke(
                                                        width = 4.dp.toPx(),
                                                        cap = StrokeCap.Round
                                                    )
                                                )
                                                drawArc(
                                                    color = UiAccentGold,
                                                    startAngle = 62f,
                                                    sweepAngle = 118f,
                                                    useCenter = false,
                                                    style = Stroke(
                                                        width = 4.dp.toPx(),
                                                        cap = StrokeCap.Round
                                                    )
                                                )
                                                drawArc(
                                                    color = UiAccentMint,
                                                    startAngle = 155f,
                                                    sweepAngle = 95f,
                                                    useCenter = false,
                                                    style = Stroke(
                                                        width = 4.dp.toPx(),
                                                        cap = StrokeCap.Round
                                                    )
                                                )
                                            }
                                        },
                                        description = "Spend 1 Time to rewrite the full board.",
                                        title = "Full Rewrite",
                                        iconSize = iconSize,
                                        boxWidth = boxWidth,
                                        isCollapsed = shouldCollapseLegend
                                    )
                                    LegendIcon(
                                        symbol = {
                                            Canvas(
                                                modifier = Modifier.size(iconSize)
                                            ) {
                                                drawPath(
                                                    path = DriftIcons.clockGear,
                                                    color = UiAccent
                                                )
                                            }
                                        },
                                        description = "Unlocks a click reroll if you exhaust every legal move.",
                                        title = "Time Bank",
                                        iconSize = iconSize,
                                        boxWidth = boxWidth,
                                        isCollapsed = shouldCollapseLegend
                                    )
                                    LegendIcon(
                                        symbol = {
                                            Canvas(
                                                modifier = Modifier.size(iconSize)
                                            ) {
                                                // Sweeping 298 degrees from -28 stops at 270, which
                                                // leaves a 62 degree gap at the top right.
                                                drawArc(
                                                    color = UiAccent,
                                                    startAngle = -28f,
                                                    sweepAngle = 298f,
                                                    useCenter = false,
                                                    style = Stroke(
                                                        width = 6.dp.toPx(),
                                                        cap = StrokeCap.Round
                                                    )
                                                )
                                                drawPath(
                                                    path = DriftIcons.refreshArrow,
                                                    color = UiAccent
                                                )
                                            }
                                        },
                                        description = "Reseeds the cycle with one click reroll for repeatable tuning runs.",
                                        title = "Reroll",
                                        iconSize = iconSize,
                                        boxWidth = boxWidth,
                                        isCollapsed = shouldCollapseLegend
                                    )
                                    LegendIcon(
                                        symbol = {
                                            Canvas(
                                                modifier = Modifier.size(iconSize)
                                            ) {
                                                // With no radius given, the circle fills the shorter
                                                // side of the canvas. The translucent fill goes
                                                // first so the solid outline drawn next sits on top
                                                // of it.
                                                drawCircle(
                                                    color = MainAccentColor.copy(alpha = 0.16f)
                                                )
                                                drawCircle(
                                                    color = MainAccentColor,
                                                    style = Stroke(width = 5.dp.toPx())
                                                )
                                                drawPath(
                                                    path = DriftIcons.searchPlus,
                                                    color = MainAccentColor
                                                )
                                            }
                                        },
                                        description = "Zoom into the board while keeping the drawn hex tiles crisp.",
                                        title = "Zoom",
                                        iconSize = iconSize,
                                        boxWidth = boxWidth,
                                        isCollapsed = shouldCollapseLegend
                                    )
                                    LegendIcon(
                                        symbol = {
                                            Canvas(
                                                modifier = Modifier.size(iconSize)
                                            ) {
                                                drawCircle(
                                                    color = MainAccentColor.copy(alpha = 0.16f)
                                                )
                                                drawCircle(
                                                    color = MainAccentColor,
                                                    style = Stroke(width = 5.dp.toPx())
                                                )
                                                drawPath(
                                                    path = DriftIcons.searchMinus,
                                                    color = MainAccentColor
                                                )
                                            }
                                        },
                                        description = "Step back out again. Zooming in also relaxes the viewport clamp so you can inspect the full battlefield.",
                                        title = "Zoom Out",
                                        iconSize = iconSize,
                                        boxWidth = boxWidth,
                                        timeCost = 1,
                                        isCollapsed = shouldCollapseLegend
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * True only when there are no expected steps; other fields are not checked.
 */
private fun CriticalPathTransform.isEmpty(): Boolean = expectedSteps.isEmpty()

private val displayFont = FontFamily.Serif

private val bodyFont = FontFamily.SansSerif

private fun emptyAction() = Unit

/**
 * Both axes get the same value, so the board keeps its aspect ratio.
 */
private fun scaleLayerBoard(scale: Float, layer: GraphicsLayerScope) {
    layer.scaleX = scale
    layer.scaleY = scale
}

private fun invokeAction(action: () -> Unit) {
    action()
}

private fun DrawScope.drawTrailPath(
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
    // Keys with no placement are dropped. Both progress values therefore index this filtered list,
    // not completedTrailPoints.
    val trailCenters = completedTrailPoints.value.mapNotNull { key ->
        cellPlacements[key]?.let { placement ->
            Offset(
                x = placement.x.toPx() + hexWidthPx * 0.5f,
                y = placement.y.toPx() + hexHeightPx * 0.5f,
            )
        }
    }

    val startProgress = trailStartProgress.floatValue
    // A negative start progress pins the trail to the first center. The start fraction below is
    // then also forced to 0, so nothing is trimmed from the front.
    val startIndex = if (startProgress >= 0f) {
        startProgress.toInt()
    } else {
        0
    }

    val endProgress = trailEndProgress.floatValue
    // The end index is clamped to the last center, so end progress past the trail draws the full
    // trail. Any negative end progress becomes 0 here.
    val endIndex = endProgress.toInt().coerceIn(0, trailCenters.lastIndex)

    // Returning here is also what keeps the indexing below in range. Only endIndex is clamped, so
    // after this check startIndex never exceeds endIndex or the last center.
    if (startIndex > endIndex) return

    // In "TOUCH" mode the trail always ends exactly on a center, with no partial last segment.
    // With a negative end progress the remainder is negative, which fails the 0.001 test below, so
    // no partial segment is added.
    val endFraction = if (activeSwipeMode.value == "TOUCH") 0f else endProgress % 1f
    val startFraction = if (startProgress >= 0f) startProgress % 1f else 0f

    // Worked example with six centers c0 to c5, start progress 1.25 and end progress 3.5: the list
    // becomes c1 + (c2 - c1) * 0.25, then c2 and c3, then c3 + (c4 - c3) * 0.5. The whole part of
    // each progress picks a center and the fractional part moves along the next segment.
    val visibleTrailCenters = buildList {
        // First point, moved toward the next center by the start fraction
        add(
            if (startIndex < trailCenters.lastIndex && startFraction > 0.001f) {
                val start = trailCenters[startIndex]
                val end = trailCenters[startIndex + 1]
                start + (end - start) * startFraction
            } else {
                // Also used when the start point is the last center, because there is no next
                // center to move toward. A fraction of 0.001 or less counts as none, which avoids
                // a point that nearly duplicates its center.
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

    // At least two points are needed to form a segment. One point happens when start and end land
    // on the same center with no fractions.
    if (visibleTrailCenters.size < 2) return

    // The path object is passed in and refilled on each call, so earlier contents must be cleared
    // first.
    trailPath.reset()
    trailPath.moveTo(visibleTrailCenters.first().x, visibleTrailCenters.first().y)

    // Two points have no interior corner to round, so they get a straight line.
    if (visibleTrailCenters.size == 2) {
        trailPath.lineTo(visibleTrailCenters.last().x, visibleTrailCenters.last().y)
    } else {
        // Each interior point is only a control point. The curve runs from the midpoint of the
        // incoming segment to the midpoint of the outgoing one, so it rounds the corner and never
        // passes through the interior center itself.
        for (i in 1 until visibleTrailCenters.lastIndex) {
            val prev = visibleTrailCenters[i - 1]
            val current = visibleTrailCenters[i]
            val next = visibleTrailCenters[i + 1]

            // Calculate midpoints to smoothly bridge quadratic corners
            val controlX1 = (prev.x + current.x) * 0.5f
            val controlY1 = (prev.y + current.y) * 0.5f
            val controlX2 = (current.x + next.x) * 0.5f
            val controlY2 = (current.y + next.y) * 0.5f

            // Only the first corner needs a straight lead-in from the first point to its midpoint.
            // Later curves already start at the midpoint where the previous curve ended.
            if (i == 1) {
                trailPath.lineTo(controlX1, controlY1)
            }
            trailPath.quadraticTo(current.x, current.y, controlX2, controlY2)
        }
        // The last curve stops at the midpoint of the final segment, so this line finishes the
        // path at the last point.
        trailPath.lineTo(visibleTrailCenters.last().x, visibleTrailCenters.last().y)
    }

    // The wide glow is drawn first, at 8% of the shorter canvas side, and the 3% core is painted
    // on top. Reversing the two calls would hide the core.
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

private fun scaleLayerHint(scale: Float, layer: GraphicsLayerScope) {
    layer.scaleX = scale
    layer.scaleY = scale
}

private fun scaleLayerTile(scale: Float, layer: GraphicsLayerScope) {
    layer.scaleX = scale
    layer.scaleY = scale
}

/**
 * Only small tiles with a line break are shrunk, to 88% on both axes. In every other case the
 * layer scale is left as it was.
 */
private fun shrinkMultilineLayer(text: String, isLarge: Boolean, layer: GraphicsLayerScope) {
    // Multi-line labels on small tiles are drawn slightly smaller
    if (text.contains('\n') && !isLarge) {
        layer.scaleX = 0.88f
        layer.scaleY = 0.88f
    }
}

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
    // Auto-scroll starts only for lists of 15 or more entries. Because the state is keyed on
    // entries, a new list turns it back on even after the user has touched the old one.
    var autoScrollEnabled by remember(entries) { mutableStateOf(entries.size >= 15) }
    val interactionSource = listState.interactionSource
    val isPressed by interactionSource.collectIsPressedAsState()
    val isDragged by interactionSource.collectIsDraggedAsState()
    // Any user touch on the list stops the auto-scroll for good.
    if ((isPressed || isDragged) && autoScrollEnabled) autoScrollEnabled = false

    val density = LocalDensity.current
    // Keyed on the flag, so turning it off cancels the running loop. It is never restarted with
    // false, because of the early return.
    LaunchedEffect(autoScrollEnabled) {
        if (!autoScrollEnabled) return@LaunchedEffect
        // The top of the list stays still for five seconds before drifting starts.
        delay(5000L)
        // 32.dp per second, turned into pixels once for the current density.
        val speedPx = with(density) { 32.dp.toPx() }
        // Takes the first frame time as a baseline, so the first step measures one frame gap and
        // not the whole clock value.
        var prev = withFrameNanos { it }
        while (autoScrollEnabled) {
            val now = withFrameNanos { it }
            // Moves by elapsed seconds times speed, so the drift rate does not depend on frame
            // rate. At 2.75 density, 32.dp is 88px per second, and a 16.7ms frame moves about
            // 1.47px.
            listState.scrollBy(speedPx * ((now - prev) / 1_000_000_000f))
            prev = now
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.76f))
            .clickable(onClick = { dismissOverlay(onDismiss) }),
        contentAlignment = Alignment.Center
    ) {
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

            // Any loaded rows are shown first, even while a reload is running or after it failed.
            // The loading and error text only replace an empty list.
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
    scope.itemsIndexed(
        entries,
        key = { idx, entry -> "${idx}_${entry.playerName}_${entry.score}" },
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
            // The top three ranks get a medal. Later ranks show their 1-based number, for example
            // index 3 shows "4.".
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
            Text(
                text = entry.playerName.take(15) + if (entry.playerName.length > 15) "…" else "",
                color = if (isCurrentPlayer) DriftWordColors.GoldHot else Color.White.copy(alpha = 0.88f),
                fontSize = 12.sp,
                fontWeight = if (isCurrentPlayer) FontWeight.ExtraBold else FontWeight.Bold,
                letterSpacing = 0.3.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = entry.score.toString(),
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
