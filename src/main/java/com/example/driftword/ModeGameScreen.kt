/*
 * Runs one timed game as a single composable, with saved session state and a ticking coroutine
 * driving the board. Player selections, replay playback and the clock all send accepted words
 * through one commit step, which updates the session, the remaining time and the telemetry
 * counters together. State that must survive recreation is kept with rememberSaveable and custom
 * savers, and the live selection list is rebuilt from a saved snapshot. Effects keyed on the
 * submission state and the challenger's trail clear each flash after a delay. When the clock runs
 * out, finishGame stops the audio and, for a live run, encodes the replay and hands it to the
 * caller.
 */
package com.example.driftword

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * The game screen: one timed run on the 5 x 5 board, played live or, when readOnly with a replay,
 * played back from the replay's seed and events. Every five-cell path is judged at once; accepted
 * words score, add time by rarity and refill the board. A challenger's replay, when given, shows
 * its words as a second trail at the times they were played. When the clock runs out the run is
 * recorded through onRunRecorded and the game-over summary is shown.
 */
@Composable
fun ModeGameScreen(
    dictionary: Dictionary,
    identity: PlayerIdentity,
    configSize: Int = 0,
    initialReplay: DriftWordReplayProtocol.DecodedReplay? = null,
    savedReplays: List<SavedReplay> = emptyList(),
    initialChallengerReplay: DriftWordReplayProtocol.DecodedReplay? = null,
    initialChallengerName: String? = null,
    pendingPlayerWord: String? = null,
    inspectionReportText: String = "",
    explicitSeed: Long? = null,
    readOnly: Boolean = false,
    replayHidden: Boolean = false,
    replayLocked: Boolean = false,
    sessionCount: Int = 0,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onConsumePlayerWord: () -> Unit = {},
    onConsumeInspectionReport: () -> Unit = {},
    onSaveReplay: () -> Unit = {},
    onInspectReplay: () -> Unit = {},
    onSelectSavedReplay: (SavedReplay) -> Unit = {},
    onDeleteSavedReplay: (SavedReplay) -> Unit = {},
    onUpdateIdentity: (String, String) -> Unit = { _, _ -> },
    isDond: Boolean = false,
    initialChallengeData: ChallengeData? = null,
    isDailyDrift: Boolean = false,
    personalBestStats: DriftWordReplayProtocol.ReplayStats? = null,
    onSendChallenge: (Int, String) -> Unit = { _, _ -> },
    onRespondChallenge: (String, String) -> Unit = { _, _ -> },
    onDondChallenge: (Int, String) -> Unit = { _, _ -> },
    onDondAction: () -> Unit = {},
    onPlayAgain: () -> Unit = {},
    onRetry: () -> Unit = {},
    onChallenge: () -> Unit = {},
    onMenu: () -> Unit = {},
    onAttemptFinished: () -> Unit = {},
    onScoreAvailable: (Int) -> Unit = {},
    onRound: (Int, Int) -> Unit = { _, _ -> },
    dailyLeaderboard: DailyLeaderboardInfo = DailyLeaderboardInfo(),
    onReport: (String) -> Unit = {},
    onRunRecorded: (Int, String, String) -> Unit = { _, _, _ -> },
    soundEnabled: Boolean = true,
    hapticsEnabled: Boolean = true,
    musicVolume: Float = 1f,
    effectsVolume: Float = 1f,
) {
    // A replay only drives playback when readOnly is set; without readOnly an initialReplay is
    // ignored here.
    val playback = initialReplay?.takeIf { readOnly }
    val challenger = initialChallengerReplay
    // The seed is taken from the explicit seed first, then the played-back run, then the
    // challenger, so a watched run or a response starts from that replay's seed; null is left for
    // createInitialGameSession to resolve.
    val seed = explicitSeed ?: playback?.initialSeed ?: challenger?.initialSeed
    var session by rememberSaveable(stateSaver = GameSessionStateSaver) {
        // initialSeed is overwritten with the session's currentSeed, so the seed later encoded
        // into the replay is the one this session actually started from, even when seed was null.
        mutableStateOf(createInitialGameSession(dictionary, seed).let { it.copy(initialSeed = it.currentSeed) })
    }
    val submissionState = rememberSaveable(stateSaver = SubmissionStateSaver) { mutableStateOf(SubmissionState.NONE) }
    val savedSelectedPath = rememberSaveable(stateSaver = HexCellPathSaver) { mutableStateOf(emptyList<HexCellModel>()) }
    // remember runs once, so this list is seeded from the saved snapshot only on first
    // composition; it is written back through onSnapshotSelectionState and cleared together with
    // the snapshot by clearSelectionState.
    val selectedPath = remember { savedSelectedPath.value.toMutableStateList() }
    // The challenger's trail is held with plain remember, so it is not kept across recreation.
    val secondaryPath = remember { mutableStateListOf<HexCellModel>() }
    val secondaryState = remember { mutableStateOf(SubmissionState.NONE) }
    val hintPath = rememberSaveable(stateSaver = PathSaver) { mutableStateOf(emptyList<Pair<Int, Int>>()) }
    // revealCount is set to 1 when a hint is used, and a word counts as hinted only while it is
    // above zero and the path equals the saved hint path.
    var revealCount by rememberSaveable { mutableIntStateOf(0) }
    var hintsUsed by rememberSaveable { mutableIntStateOf(0) }
    // Remaining time falls each tick by a pace-scaled amount and rises by each word's bonus, so it
    // can go above the starting value; timerFraction clamps for that reason.
    var remainingSeconds by rememberSaveable { mutableFloatStateOf(DEFAULT_START_TIME_SECONDS) }
    var elapsedSeconds by rememberSaveable { mutableFloatStateOf(0f) }
    var gameFinished by rememberSaveable { mutableStateOf(false) }
    var recordedReplay by rememberSaveable { mutableStateOf<String?>(null) }
    // Filled in by onLayoutCalculated and null before the first layout pass; the passive grid and
    // the game-over overlay both read it.
    var boardLayout by remember { mutableStateOf<BoardLayout?>(null) }
    val telemetry = remember { GameTelemetryTracker() }
    val context = LocalContext.current
    val boardAnimation = rememberBoardRenderAnimationState()
    val haptics = rememberDriftWordHaptics()
    // Set on every recomposition, so a settings change takes effect without rebuilding the haptics
    // object.
    haptics.isEnabled = hapticsEnabled
    // With sound off no audio is loaded at all; turning it back on loads a fresh one.
    val audio = if (soundEnabled) rememberDriftWordAudio(context) else null
    audio?.musicVolumeScale = musicVolume

    // Keyed on boardRows, so cells and legal words are rebuilt only when a commit changes the
    // board rows and reused otherwise.
    val cells = remember(session.boardRows) { buildCells(session) }
    val legalWords = remember(session.boardRows) { findLegalWordsOnBoard(session, dictionary) }
    // The hint is resolved against the current legal word paths, so a saved hint path is checked
    // against the board as it now stands.
    val activeHint = resolveActiveHintState(legalWords.map { it.path }, hintPath.value, revealCount)
    // Lambdas are used so each call reads current state, including calls from the clock loop,
    // which keeps the closures of the first composition. The bank is the starting bank plus the
    // reward tier minus hints used, capped at MAX_HINT_BANK: with a start of 3, tier 1 and two
    // hints used it gives 2.
    val hintBank = { (STARTING_HINT_BANK + session.rewardTier - hintsUsed).coerceAtMost(MAX_HINT_BANK) }
    // Clamped so bonus time above the start reads as full and an overshoot below zero reads as
    // empty.
    val timerFraction = { (remainingSeconds / DEFAULT_START_TIME_SECONDS).coerceIn(0f, 1f) }
    val pace = { calculateGameSecondsPerRealSecond(session.successfulWords, elapsedSeconds) }
    // Builds a cell from the letter currently on the board, so replay coordinates become cells
    // holding this board's letters.
    val cellAt = { row: Int, column: Int -> HexCellModel(row, column, session.boardRows[row][column].toString()) }

    // Scores the word on the path and refills the board; the event carries the replay's record.
    fun commitWord(path: List<HexCellModel>, event: ReplayEvent.Word) {
        // Only nextSession is kept. Playback picks its next word by session.replayEvents.size, so
        // each commit is expected to add one event to the session's record.
        session = commitAcceptedSubmission(session, path, dictionary, listOf(event)).nextSession
        // bonusUnits are tenths of a second, so 35 units add 3.5 s. Playback applies the recorded
        // bonus instead of recomputing it, giving the watched run the same time it had.
        remainingSeconds += event.bonusUnits / 10f
        // Word-gap telemetry measures from the previous word, and the first gap is measured from
        // zero.
        telemetry.gapCount++
        telemetry.gapSum += elapsedSeconds - telemetry.lastWordAt
        telemetry.lastWordAt = elapsedSeconds
        // Called after the session is replaced, so the caller receives the new turn number and
        // word count.
        onRound(session.turnNumber, session.successfulWords)
    }

    // Judges the selection once it has five cells: an accepted word is committed at once, a
    // rejected one flashes and clears.
    fun onSelectionChanged() {
        // The set of words already played is passed in so that evaluateSubmissionState can judge
        // repeats.
        val playedWords = session.playedWordTimeline.map { it.word }.toSet()
        val state = evaluateSubmissionState(selectedPath, dictionary, playedWords)
        // The state is applied before anything else, which locks the board for the accept or
        // reject flash.
        applySubmissionState(submissionState, state)
        if (state == SubmissionState.ACCEPTED) {
            haptics.accept()
            // The word is read before the commit, because the commit refills the board under this
            // path.
            val word = selectedPath.acceptedWordFromPath()
            audio?.playWordSuccessFlourish(dictionary.rarityFor(word), effectsVolume)
            // A lower zipfFrequencyFor value earns more time, clamped to at least 2 s and at most
            // the default bonus. If that default were 8, a value of 4.5 gives 3.5 s and a value of
            // 7 gives 1, which is raised to 2.
            val bonus = (DEFAULT_PER_WORD_BONUS_SECONDS - dictionary.zipfFrequencyFor(word))
                .coerceIn(2f, DEFAULT_PER_WORD_BONUS_SECONDS)
            // Coordinates are taken before the commit changes the board.
            val coords = selectedPath.map { it.row to it.column }
            // The path is copied because the submission effect clears selectedPath later. The
            // timestamp is in tenths of elapsed time, pathIndex falls back to 0 when the path is
            // not found among the strict paths, and wasHinted requires a revealed hint whose path
            // is exactly this one.
            commitWord(
                selectedPath.toList(),
                ReplayEvent.Word(
                    timestampUnits = (elapsedSeconds * 10f).roundToInt(),
                    bonusUnits = (bonus * 10f).roundToInt(),
                    pathIndex = identifyPathInStrictPaths(coords)?.first ?: 0,
                    wasHinted = revealCount > 0 && coords == hintPath.value
                )
            )
        } else if (state == SubmissionState.REJECTED) {
            // Only feedback happens here; the submission-state effect unwinds and clears the
            // rejected path.
            haptics.reject()
            audio?.playBassDrum(effectsVolume)
        }
    }

    // Called from the clock loop once time reaches zero. gameFinished is set first so the loop
    // stops after this tick and the overlay appears.
    fun finishGame() {
        gameFinished = true
        audio?.finishMusicLoopWithTail()
        audio?.playSnare(effectsVolume)
        haptics.reject()
        onAttemptFinished()
        // Watched runs stop here, so they never encode a replay or call onRunRecorded or
        // onScoreAvailable.
        if (readOnly) return
        // The score is the number of words found.
        val score = session.successfulWords
        // The intent is RESPONSE when a challenger replay is present and CHALLENGE otherwise.
        val encoded = DriftWordReplayProtocol.encodeReplay(
            initialSeed = session.initialSeed,
            dictionaryFingerprint = dictionary.fingerprint,
            events = session.replayEvents,
            playerName = identity.displayName,
            playerId = identity.playerId,
            flagCode = identity.flagCode,
            score = score,
            intent = if (challenger != null) DriftWordReplayProtocol.ReplayIntent.RESPONSE else DriftWordReplayProtocol.ReplayIntent.CHALLENGE
        )
        // Kept in saveable state so that sharing from the overlay still finds the encoded run
        // after recreation.
        recordedReplay = encoded
        // An empty challenge id is sent when there is no challenge data.
        onRunRecorded(score, encoded, initialChallengeData?.challengeId ?: "")
        onScoreAvailable(score)
        // Debug builds keep a report of each run in the telemetry log.
        if (isDriftWordDebugBuild(context)) {
            // Each average divides by at least 1, so a run with no samples or no words reports 0
            // instead of dividing by zero.
            val report = RunTelemetryReport(
                timerSampleCount = telemetry.sampleCount,
                timerAverageFraction = telemetry.timerSum / telemetry.sampleCount.coerceAtLeast(1),
                maxPressure = telemetry.maxPressure,
                wordGapAverageSeconds = telemetry.gapSum / telemetry.gapCount.coerceAtLeast(1)
            )
            // hintBank() and pace() are read at the moment the game finishes.
            DriftWordTelemetryLog.appendRun(
                context,
                buildMachineRunReport(
                    score, session.seededWordsFound, session.nonSeededWordsFound, hintBank(), hintsUsed, session.rewardTier,
                    pace(), elapsedSeconds, emptyList(), report, dictionary, session.playedWordTimeline.map { it.word }
                )
            )
        }
    }

    // Keyed on the audio instance: music starts once per instance and starts again when sound is
    // re-enabled and a new instance is created.
    LaunchedEffect(audio) {
        audio?.playMusicLoop()
    }
    // The clock: game time runs faster with words found and time played. Each tick also plays back
    // the replay's next word and the challenger's words that fall due.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so a single loop runs for the screen's lifetime; gameFinished is checked
        // only at the top of each pass.
        while (!gameFinished) {
            delay(TIMER_TICK_MS)
            // before is the elapsed time in tenths before this tick, so challenger words are taken
            // from the window (before, units].
            val before = (elapsedSeconds * 10f).roundToInt()
            // A beat fires when the whole-second part drops from a value of 5 or less. For
            // example, 5.02 to 4.94 beats, while 6.02 to 5.94 does not.
            val wholeSecondsBefore = remainingSeconds.toInt()
            // Game time falls by the pace times the real tick length, so at pace 2 a 100 ms tick
            // costs 0.2 s.
            remainingSeconds -= pace() * TIMER_TICK_MS / 1000f
            // The last five seconds count down with a snare beat and a haptic tick each; the music
            // keeps pace with the clock's urgency.
            if (remainingSeconds.toInt() < wholeSecondsBefore && wholeSecondsBefore <= 5) {
                audio?.playSnare(effectsVolume)
                haptics.selectionStep()
            }
            // Music urgency follows the clamped timer fraction.
            audio?.updateMusic(timerPressureValue(timerFraction()), forceSync = true)
            // Elapsed time grows by the tick length without any pace scaling, so replay timestamps
            // count ticks rather than game time.
            elapsedSeconds += TIMER_TICK_MS / 1000f
            val units = (elapsedSeconds * 10f).roundToInt()
            // The next recorded word is the one at the index equal to the number of events already
            // committed, and it plays only once its timestamp is reached. At most one word plays
            // per tick, so a word that falls due late waits for later ticks.
            playback?.events?.filterIsInstance<ReplayEvent.Word>()?.getOrNull(session.replayEvents.size)
                ?.takeIf { it.timestampUnits <= units }
                ?.let { event ->
                    val path = getStrictPathByIndex(event.pathIndex).orEmpty().map { (row, column) -> cellAt(row, column) }
                    // The recorded path is shown as the selection and flashed as accepted, and the
                    // submission effect then clears it as it would for a player's word.
                    selectedPath.clear()
                    selectedPath.addAll(path)
                    applySubmissionState(submissionState, SubmissionState.ACCEPTED)
                    // The recorded event is committed unchanged, so its bonus and timestamp repeat
                    // exactly.
                    commitWord(path, event)
                }
            // Only challenger words timed inside this tick's window are shown, and if several fall
            // in it, only the last one is. With before 12 and units 13, a word at 13 shows, while
            // a word at 12 belonged to the previous tick.
            challenger?.events?.filterIsInstance<ReplayEvent.Word>()?.lastOrNull { it.timestampUnits in (before + 1)..units }
                ?.let { event ->
                    secondaryPath.clear()
                    // The trail uses this board's letters at the recorded coordinates; an unknown
                    // path index gives an empty trail.
                    secondaryPath.addAll(getStrictPathByIndex(event.pathIndex).orEmpty().map { (row, column) -> cellAt(row, column) })
                    secondaryState.value = SubmissionState.ACCEPTED
                }
            // Each tick adds one sample: the clamped timer fraction is summed, and the highest
            // pace seen is kept as maxPressure.
            telemetry.sampleCount++
            telemetry.timerSum += timerFraction()
            telemetry.maxPressure = maxOf(telemetry.maxPressure, pace())
            // The finish check runs last, so words played back or shown during the final tick
            // still count.
            if (remainingSeconds <= 0f) finishGame()
        }
    }

    // This effect restarts on every state change, which cancels any flash still running. A
    // rejected path unwinds one cell at a time from its end before the selection and its saved
    // snapshot are cleared and the state returns to NONE.
    LaunchedEffect(submissionState.value) {
        val state = submissionState.value
        if (state == SubmissionState.ACCEPTED || state == SubmissionState.REJECTED) {
            delay(if (state == SubmissionState.ACCEPTED) ACCEPT_FLASH_MS else REJECT_FLASH_MS)
            while (state == SubmissionState.REJECTED && selectedPath.isNotEmpty()) {
                selectedPath.removeAt(selectedPath.lastIndex)
                delay(REJECT_UNWIND_STEP_MS)
            }
            clearSelectionState(selectedPath, savedSelectedPath)
            applySubmissionState(submissionState, SubmissionState.NONE)
        }
    }

    // The key is a copy of the trail, so every new trail restarts the delayed clear.
    LaunchedEffect(secondaryPath.toList()) {
        clearSecondaryPathAfterDelay(readOnly, secondaryPath, secondaryState)
    }

    // After game over, back leads to the menu instead of the in-game back action.
    BackHandler(onBack = if (gameFinished) onMenu else onBack)

    Box(modifier = modifier.fillMaxSize().background(DriftWordColors.Background)) {
        // flashToken is the word count, so each new word triggers a flash whose strength is the
        // last bonus divided by 100: 35 units gives 0.35.
        HexPassiveGrid(
            mode = PassiveGridMode.GAMEPLAY,
            activeLayout = boardLayout,
            flashToken = session.successfulWords,
            flashAmount = (session.replayEvents.lastOrNull()?.bonusUnits ?: 0) / 100f
        )
        // The board is locked while an accept or reject flash runs, so no new path can start
        // during it.
        DriftWordBoardViewport(
            cells = cells,
            selectedPath = selectedPath,
            secondaryPath = secondaryPath,
            selectedCoords = selectedPath.map { it.row to it.column }.toSet(),
            submissionState = submissionState.value,
            legalWords = legalWords,
            boardRows = session.boardRows,
            boardLocked = submissionState.value == SubmissionState.ACCEPTED || submissionState.value == SubmissionState.REJECTED,
            gameFinished = gameFinished,
            autoplayBuilding = false,
            boardAnimation = boardAnimation,
            hintedCells = hintedCellsFor(activeHint.path, activeHint.revealCount),
            onDragEnabledChange = {},
            onSnapshotSelectionState = { savedSelectedPath.value = selectedPath.toList() },
            onApplySubmissionState = { applySubmissionState(submissionState, it) },
            onSelectionChangeHaptic = { change ->
                when (change) {
                    // Each kind of selection change gets its own haptic, and NONE gets none.
                    SelectionChange.STARTED -> haptics.selectionStart()
                    SelectionChange.ADDED -> haptics.selectionStep()
                    SelectionChange.BACKTRACKED -> haptics.backtrack()
                    SelectionChange.REROUTED -> haptics.reroute()
                    SelectionChange.NONE -> Unit
                }
            },
            onSelectionChanged = ::onSelectionChanged,
            onLayoutCalculated = { boardLayout = it },
            topActions = { layout ->
                DriftWordLiveHeader(
                    boardAnimation = boardAnimation,
                    boardWidth = layout.boardWidth,
                    topOfButtons = layout.boardTop - layout.hexHeight * 1.15f,
                    message = "",
                    isTrain = false,
                    onShowLeaderboard = {},
                    timerFractionProvider = timerFraction
                ) {
                    // The run's own title: whose challenge and the score to beat, the daily drift,
                    // or the kind of run being watched. The beat dot fades with each game second.
                    ModeHeader(
                        debugMode = false, beatAlpha = 1f - elapsedSeconds % 1f, currentScore = session.successfulWords,
                        onExit = onBack, onShowHelp = {}, isWatchMode = readOnly, isDailyDrift = isDailyDrift,
                        challengeData = initialChallengeData, intent = playback?.intent
                    )
                }
                // The controls sit in the row above the board, as the menu tiles do on the hub.
                val chrome = calculateCellPlacements((0..4).map { HexCellModel(-1, it, "") }, layout)
                PaceDisplay(pace(), boardAnimation, layout, Modifier.offset(chrome[0].x, chrome[0].y))
                GameUrgencyIndicator(timerPressureValue(timerFraction()), boardAnimation, layout, Modifier.offset(chrome[1].x, chrome[1].y))
                DriftWordChromeHex(boardAnimation, layout, Modifier.offset(chrome[2].x, chrome[2].y)) {
                    // The score sits in the middle slot of the row of controls above the board.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = "${session.successfulWords}",
                            modifier = Modifier.testTag("score"),
                            color = Color.White,
                            fontSize = with(LocalDensity.current) { (layout.radius * 0.7f).toSp() },
                            fontWeight = FontWeight.Black
                        )
                        Text(
                            text = "SCORE",
                            color = Color.White.copy(alpha = 0.9f),
                            fontSize = with(LocalDensity.current) { (layout.radius * 0.22f).toSp() },
                            fontWeight = FontWeight.Black
                        )
                    }
                }
                GameHintButton(
                    hintBank = hintBank(),
                    hasHintPath = activeHint.path.isNotEmpty(),
                    revealCount = activeHint.revealCount,
                    gameFinished = gameFinished || readOnly,
                    boardLocked = submissionState.value != SubmissionState.NONE && submissionState.value != SubmissionState.BUILDING,
                    animation = boardAnimation,
                    boardLayout = layout,
                    onUseHint = {
                        haptics.hintPulse()
                        audio?.playSelectionNote(0, volumeScale = effectsVolume)
                        hintsUsed++
                        hintPath.value = activeHint.path
                        revealCount = 1
                    },
                    modifier = Modifier.offset(chrome[4].x, chrome[4].y).testTag("hint")
                )
            },
            isWatchMode = readOnly
        )
        // The footer always shows the local identity, even while a watched run is on screen.
        DriftWordLiveFooter(
            playerName = identity.displayName,
            flagCode = identity.flagCode,
            boardAnimation = boardAnimation,
            onChangeName = {},
            modifier = Modifier.align(Alignment.BottomCenter)
        )
        // The overlay is shown once finishGame has set gameFinished, for both live and watched
        // runs.
        if (gameFinished) {
            // When sharing, a watched run uses its own replay and a live run rebuilds one from the
            // session. A challenge is sent only when a recorded replay exists, which never happens
            // for a watched run, while a report can be generated for either.
            PlayerGameOverOverlay(
                wordsFound = session.successfulWords,
                playedWords = session.playedWordTimeline.map { it.word },
                hintsUsed = hintsUsed,
                elapsedRealTimeSeconds = elapsedSeconds,
                dictionary = dictionary,
                onPlayAgain = onPlayAgain,
                onBack = onMenu,
                // onShare(false) sends the recorded run as a challenge, onShare(true) reports it.
                onShare = { report ->
                    val run = playback ?: DriftWordReplayProtocol.DecodedReplay(
                        session.initialSeed, session.replayEvents, identity.displayName, identity.playerId, identity.flagCode, session.successfulWords
                    )
                    if (report) onReport(DriftWordReplayProtocol.generateInspectionReport(run, dictionary))
                    else recordedReplay?.let { onSendChallenge(session.successfulWords, it) }
                },
                // A watched run names its own player; the local player only watches a duel that
                // neither side of it played here.
                playerName = playback?.playerName ?: identity.displayName,
                flagCode = playback?.flagCode ?: identity.flagCode,
                isDuel = challenger != null,
                isReplay = readOnly,
                isSpectator = playback != null && identity.playerId != playback.playerId && identity.playerId != challenger?.playerId,
                opponentScore = challenger?.score,
                opponentName = initialChallengerName,
                opponentFlagCode = challenger?.flagCode,
                opponentWords = challenger?.let { DriftWordReplayProtocol.getReplayStats(it, dictionary).words },
                perWordBonusSeconds = DEFAULT_PER_WORD_BONUS_SECONDS,
                finalPressureMultiplier = pace(),
                boardLayout = boardLayout
            )
        }
    }
}
