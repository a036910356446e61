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
            .background(DriftWordColors.background)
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
