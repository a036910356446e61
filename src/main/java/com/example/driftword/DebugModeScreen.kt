/*
 * Runs a batch of autoplay games off the main thread and mirrors each turn onto a locked board,
 * then logs the batch and opens its report. A LaunchedEffect keyed on runNumber drives each run.
 * It clears the result lists and plays the games in order on Dispatchers.Default. Its onTurn and
 * onCommit callbacks push the session, legal words, ghost path and committed words into Compose
 * state, which the viewport, HUDs and overlay read. When the loop ends, the run is logged and
 * runFinished raises the game-over overlay, whose play-again bumps runNumber and restarts the
 * cycle.
 */
package com.example.driftword

import android.content.Context
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The DEBUG mode of a debuggable build: plays [games] autoplay games of [profile] one after another,
 * showing the board with each chosen word's ghost path, the live counters (a tap opens the debug
 * panel with the batch report) and the board's words. A finished run is appended to
 * DriftWordTelemetryLog, the debug panel opens, and the run summary under it offers share, copy,
 * export and clear of the log, and play again.
 */
@Composable
fun DebugModeScreen(
    dictionary: Dictionary,
    context: Context,
    scope: CoroutineScope,
    profile: DebugRunProfile,
    debugProgressMessage: String?,
    onDebugProgressMessageChange: (String?) -> Unit,
    showDebugPanel: Boolean,
    onShowDebugPanelChange: (Boolean) -> Unit,
    onBack: () -> Unit,
    games: Int = profile.games,
) {
    // One metrics object is handed to every runDebugAutoplayGame call and read directly by
    // DebugLiveHud; the run effect clears the three lists below but never this object.
    val metrics = remember { DebugAutoplayMetrics() }
    // Snapshot-state lists, so the appends made from onCommit during a game recompose the counters
    // and the overlay.
    val results = remember { mutableStateListOf<DebugAutoplayGameResult>() }
    val playedWords = remember { mutableStateListOf<PlayedWordReportEntry>() }
    val regenReports = remember { mutableStateListOf<RegenReportEntry>() }
    // These three are written together by onTurn on every turn, so the board, ghost path and
    // legal-word list always describe the same turn.
    var session by remember { mutableStateOf<GameSessionState?>(null) }
    var legalWords by remember { mutableStateOf(emptyList<LegalWordMatch>()) }
    var ghostPath by remember { mutableStateOf(emptyList<HexCellModel>()) }
    // Read when each game is launched, so a speed picked in the action row applies from the next
    // game's start.
    var playbackSpeed by remember { mutableStateOf(DebugPlaybackSpeed.entries.first()) }
    // Key of the run effect; only play-again in the game-over overlay changes it.
    var runNumber by remember { mutableIntStateOf(0) }
    var runFinished by remember { mutableStateOf(false) }
    var telemetryLogStatus by remember { mutableStateOf("") }
    val boardAnimation = rememberBoardRenderAnimationState()
    val clipboard = LocalClipboard.current
    // Recomputed on every recomposition from playedWords, splitting commits by their wasSeeded
    // flag.
    val seededWords = playedWords.filter { it.wasSeeded }.map { it.word }
    val nonSeededWords = playedWords.filterNot { it.wasSeeded }.map { it.word }
    // Summed runtime of finished games in seconds, e.g. 4000, 5000 and 6000 ms give 15.0.
    val runSeconds = results.sumOf { it.runtimeMs } / 1000f

    // A new runNumber cancels any run still in progress and starts over with empty lists and a
    // hidden panel.
    LaunchedEffect(runNumber) {
        runFinished = false
        onShowDebugPanelChange(false)
        results.clear()
        playedWords.clear()
        regenReports.clear()
        val runStartMs = System.currentTimeMillis()
        for (gameNumber in 1..games) {
            // The cap is checked only before a game starts. With a 60000 ms cap, a game that
            // begins at 58 s still starts, and runStartMs is passed in as well.
            if (System.currentTimeMillis() - runStartMs >= profile.runtimeCapMs) break
            onDebugProgressMessageChange("${profile.label}: game $gameNumber of $games")
            // The game runs on Dispatchers.Default and its result is appended only when it
            // returns, so the results list grows one finished game at a time.
            results += withContext(Dispatchers.Default) {
                runDebugAutoplayGame(
                    dictionary, gameNumber, profile, playbackSpeed, runStartMs, metrics,
                    onTurn = { current, words, path ->
                        session = current
                        legalWords = words
                        ghostPath = path
                    },
                    onCommit = { commit ->
                        playedWords += commit.nextSession.playedWordTimeline.last()
                        commit.regenReport?.let { regenReports += it }
                    }
                )
            }
        }
        // An autoplay run has no clock, so its telemetry is the empty report.
        val machineReport = buildMachineRunReport(
            wordsFound = playedWords.size,
            seededWordsFound = playedWords.count { it.wasSeeded },
            nonSeededWordsFound = playedWords.count { !it.wasSeeded },
            hintsBanked = 0, hintsUsed = 0, hintsEarned = 0,
            paceMultiplier = 1f,
            elapsedRealTimeSeconds = results.sumOf { it.runtimeMs } / 1000f,
            regenReports = regenReports.toList(),
            telemetry = RunTelemetryReport(),
            dictionary = dictionary,
            playedWords = playedWords.map { it.word }
        )
        // The machine report and the batch report are stored as one entry, separated by a blank
        // line, and appendRun's returned count goes into the status text.
        val runCount = DriftWordTelemetryLog.appendRun(context, machineReport + "\n\n" + buildDebugBatchReport(results.toList()))
        telemetryLogStatus = "Run logged ($runCount in log)"
        onDebugProgressMessageChange("${profile.label}: ${results.size} games done")
        // runFinished is set before the panel opens, so the overlay and the panel appear in the
        // same frame.
        runFinished = true
        onShowDebugPanelChange(true)
    }

    // Back always leaves through onBack, even mid-run.
    BackHandler(onBack = onBack)

    // Children draw in order: board, HUD column, action row, game-over overlay, then the debug
    // panel on top.
    Box(Modifier.fillMaxSize()) {
        // Nothing is drawn until the first onTurn sets session. The board is locked and in watch
        // mode, so its selection callbacks are no-ops.
        session?.let { current ->
            DriftWordBoardViewport(
                cells = buildCells(current),
                selectedPath = mutableListOf(),
                selectedCoords = emptySet(),
                submissionState = SubmissionState.NONE,
                visualPath = ghostPath,
                visualState = SubmissionState.ACCEPTED,
                legalWords = legalWords,
                boardRows = current.boardRows,
                boardLocked = true,
                gameFinished = runFinished,
                autoplayBuilding = true,
                boardAnimation = boardAnimation,
                hintedCells = emptySet(),
                onDragEnabledChange = {},
                onSnapshotSelectionState = {},
                onApplySubmissionState = {},
                onSelectionChangeHaptic = {},
                onSelectionChanged = {},
                isWatchMode = true
            )
        }
        Column(Modifier.align(Alignment.TopCenter).statusBarsPadding()) {
            debugProgressMessage?.let { Text(it, color = DriftWordColors.GoldWarm, fontWeight = FontWeight.Black) }
            // A tap on the counters opens the panel at any time, including mid-run.
            DebugLiveHud(
                gameNumber = metrics.currentGame,
                totalGames = games,
                turnNumber = metrics.currentTurn,
                maxTurns = profile.turnsPerGame,
                avgRegenMs = metrics.runningAvgRegenMs,
                uniquePlayed = metrics.runningUniquePlayed,
                uniqueSeen = metrics.runningUniqueSeen,
                flatCount = metrics.flatCount,
                slantCount = metrics.slantCount,
                bentCount = metrics.bentCount,
                zigzagCount = metrics.zigzagCount,
                coveredCells = metrics.coveredCells,
                voidCells = metrics.voidCells,
                hotCells = metrics.hotCells,
                maxCellHeat = metrics.maxCellHeat,
                modifier = Modifier.clickable { onShowDebugPanelChange(true) }
            )
            // Lists the current turn's legal words.
            LegalWordsHud(legalWords = legalWords, dictionary = dictionary, rewardBaseSeconds = DEFAULT_REWARD_BASE_SECONDS)
        }
        // The only control during a run, bound to playbackSpeed.
        GameScreenActionRow(
            debugMode = true,
            debugPlaybackSpeed = playbackSpeed,
            onDebugPlaybackSpeedChange = { playbackSpeed = it },
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
        )
        // Summary of the finished run: play-again bumps runNumber, and the log actions update
        // telemetryLogStatus.
        if (runFinished) {
            GameOverOverlay(
                onPlayAgain = { runNumber++ },
                onBack = onBack,
                wordsFound = playedWords.size,
                seededWordsFound = seededWords.size,
                nonSeededWordsFound = nonSeededWords.size,
                seededWordsFoundList = seededWords,
                nonSeededWordsFoundList = nonSeededWords,
                playedWordTimeline = playedWords.toList(),
                paceMultiplier = 1f,
                elapsedRealTimeSeconds = runSeconds,
                regenReports = regenReports.toList(),
                deviceLabel = "${Build.MANUFACTURER} ${Build.MODEL}",
                dictionary = dictionary,
                telemetryLogStatus = telemetryLogStatus,
                onCopyLog = {
                    scope.launch {
                        // The clipboard write suspends, so it runs in the passed scope, and the
                        // status changes only after the copy.
                        copyLogToClipboard(clipboard, DriftWordTelemetryLog.readLog(context))
                        telemetryLogStatus = "Log copied"
                    }
                },
                onExportLog = { telemetryLogStatus = "Exported to ${DriftWordTelemetryLog.exportToDownloads(context)}" },
                onClearLog = {
                    DriftWordTelemetryLog.clear(context)
                    telemetryLogStatus = "Log cleared"
                },
                onShare = { score, message ->
                    shareDuelOrChallenge(dictionary, context, mutableStateOf(PlayerIdentity("debug_id", "DEBUG", "US")), score, message, null)
                },
                initialSeed = session?.initialSeed ?: 0L
            )
        }
        // The batch report is rebuilt from the current results, so when opened mid-run it shows
        // only the games finished so far.
        if (showDebugPanel) {
            CompactDebugReportOverlay(
                title = "DEBUG BATCH",
                report = buildDebugBatchReport(results.toList()),
                onClose = { onShowDebugPanelChange(false) }
            )
        }
    }
}
