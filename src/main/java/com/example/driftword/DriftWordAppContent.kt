/*
 * Turns the current launch mode into one screen and stacks the modal dialogs above it; almost all
 * state comes in as a value plus a change callback. It also keeps local copies of replays, duels,
 * personal best and challenges that screens edit in place, and each copy is overwritten whenever
 * the caller passes a new list. Starting a game goes through runWithName, clears any replay and
 * challenge, bumps gameNonce and switches to PLAY. PLAY and REPLAY are wrapped in key(gameNonce),
 * so a new nonce discards the previous game's composition. Daily Drift stores its score and UTC
 * date in DriftWordSettings, sends the score, and switches to the results screen.
 */
package com.example.driftword

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws the screen of [launchMode] and the overlays whose flags DriftWordApp holds. STARTUP is
 * the start menu card (ModeSelectScreen, with records and debug), MENU the hub.
 */
@Composable
fun DriftWordAppContent(
    launchMode: DriftWordLaunchMode,
    onLaunchModeChange: (DriftWordLaunchMode) -> Unit,
    gameNonce: Int,
    onGameNonceChange: (Int) -> Unit,
    context: Context,
    dictionary: Dictionary,
    scope: CoroutineScope,
    debugBuild: Boolean,
    isMenuMode: Boolean,
    boardAnimationState: BoardRenderAnimationState,
    playerIdentity: PlayerIdentity,
    onPlayerIdentityChange: (PlayerIdentity) -> Unit,
    leaderboardRefreshKey: Int,
    onLeaderboardRefreshKeyChange: (Int) -> Unit,
    recordsTab: Int,
    onRecordsTabChange: (Int) -> Unit,
    showSettings: Boolean,
    onShowSettingsChange: (Boolean) -> Unit,
    soundEnabled: Boolean,
    onSoundEnabledChange: (Boolean) -> Unit,
    hapticsEnabled: Boolean,
    onHapticsEnabledChange: (Boolean) -> Unit,
    musicVolume: Float,
    onMusicVolumeChange: (Float) -> Unit,
    effectsVolume: Float,
    onEffectsVolumeChange: (Float) -> Unit,
    selectedReplayId: String?,
    onSelectedReplayIdChange: (String?) -> Unit,
    activeReplay: DriftWordReplayProtocol.DecodedReplay?,
    activeChallengerReplay: DriftWordReplayProtocol.DecodedReplay?,
    activeChallengerEncodedData: String?,
    activeChallengeData: ChallengeData?,
    activeRecordedReplay: SavedReplay?,
    onActiveRecordedReplayChange: (SavedReplay?) -> Unit,
    activeChallenge: Challenge?,
    onActiveChallengeChange: (Challenge?) -> Unit,
    challengerNameLabel: String,
    challengeTargetRank: Int,
    challengeTargetScore: Int,
    personalBest: SavedReplay?,
    recordedReplays: List<SavedReplay>,
    recordedDuels: List<SavedReplay>,
    storedChallenges: List<Challenge>,
    onStoredChallengesChange: (List<Challenge>) -> Unit,
    globalWorldRecord: Int,
    globalWorldRank: Int,
    globalLeaderboardEntries: List<GlobalLeaderboardEntry>,
    globalLeaderboardLoading: Boolean,
    globalLeaderboardError: Boolean,
    debugProgressMessage: String?,
    onDebugProgressMessageChange: (String?) -> Unit,
    pendingShareText: String?,
    onPendingShareTextChange: (String?) -> Unit,
    showShareDialog: Boolean,
    onShowShareDialogChange: (Boolean) -> Unit,
    showNewChallengeDialog: Boolean,
    onShowNewChallengeDialogChange: (Boolean) -> Unit,
    challengeToDialog: Challenge?,
    onChallengeToDialogChange: (Challenge?) -> Unit,
    showGlobalLeaderboard: Boolean,
    onShowGlobalLeaderboardChange: (Boolean) -> Unit,
    showNameEntryDialog: Boolean,
    onShowNameEntryDialogChange: (Boolean) -> Unit,
    pendingNamedAction: (() -> Unit)?,
    onPendingNamedActionChange: ((() -> Unit)?) -> Unit,
    showDebugPanel: Boolean,
    onShowDebugPanelChange: (Boolean) -> Unit,
    showDuelResult: Boolean,
    onShowDuelResultChange: (Boolean) -> Unit,
    showChallengeResult: Boolean,
    onShowChallengeResultChange: (Boolean) -> Unit,
    randomOpponentChallenge: Challenge?,
    onRandomOpponentChallengeChange: (Challenge?) -> Unit,
    randomMatchSearching: Boolean,
    onRankLoaded: (GlobalRankResult) -> Unit,
    onChallengeRankLoaded: (Int) -> Unit,
    runWithName: (() -> Unit) -> Unit,
    exitToMenu: () -> Unit,
    onBack: () -> Unit,
    openChallenge: (Challenge) -> Unit,
    startRandomMatch: () -> Unit,
    onRunRecorded: (Int, String, String) -> Unit
) {
    // Lists the screens change in place (delete, clear); a new list from the root replaces them.
    val replaysState = remember { mutableStateOf(recordedReplays) }
    // Seeded once from the incoming list; the effects below copy in later lists.
    val duelsState = remember { mutableStateOf(recordedDuels) }
    val personalBestState = remember { mutableStateOf(personalBest) }
    val challengesState = remember { mutableStateOf(storedChallenges) }
    // These effects run after composition, so in the frame where a new list arrives the screens
    // still see the previous copy.
    LaunchedEffect(recordedReplays) { replaysState.value = recordedReplays }
    LaunchedEffect(recordedDuels) { duelsState.value = recordedDuels }
    LaunchedEffect(personalBest) { personalBestState.value = personalBest }
    LaunchedEffect(storedChallenges) { challengesState.value = storedChallenges }
    // Flags local to this composable: help, reset confirmation, the inspection text and the quit
    // dialog.
    var showHelp by remember { mutableStateOf(false) }
    var showResetDialog by remember { mutableStateOf(false) }
    var inspectionReport by remember { mutableStateOf<String?>(null) }
    // Chosen on the STARTUP card and read when DEBUG opens; it starts at the first profile.
    var debugProfile by remember { mutableStateOf(DebugRunProfile.entries.first()) }
    // Keyed on playerIdentity, so a new identity from the caller gives a new holder. The share and
    // daily-score helpers receive this holder, not the plain value.
    val identityState = remember(playerIdentity) { mutableStateOf(playerIdentity) }
    var showQuitDialog by remember { mutableStateOf(false) }
    // Seeded from the last stored standing, so the results screen has numbers before any send
    // answers. onScoreSubmitted receives these holders.
    val dailyPlayers = remember { mutableIntStateOf(DriftWordSettings.getDailyDriftLastPlayers(context)) }
    val dailyPercentile = remember { mutableIntStateOf(DriftWordSettings.getDailyDriftLastPercentile(context)) }
    // The score is nullable because a resend passes the stored last score.
    val sendDailyScore: (Int?) -> Unit = { onScoreSubmitted(dailyPlayers, dailyPercentile, identityState, context, it) }
    // The random-opponent request's in-flight flag and the payload it queued (DriftWordAppHandlers.kt).
    val randomMatchInProgress = remember { mutableStateOf(false) }
    // Shared with onRequestRandomOpponent together with randomMatchInProgress.
    val activeRandomPlayerPbPayload = remember { mutableStateOf<String?>(null) }

    // The body is handed to runWithName. Clearing the recorded replay and the challenge before
    // bumping the nonce makes the new PLAY game start with neither.
    val startGame: () -> Unit = {
        runWithName {
            onActiveRecordedReplayChange(null)
            onActiveChallengeChange(null)
            onGameNonceChange(gameNonce + 1)
            onLaunchModeChange(DriftWordLaunchMode.PLAY)
        }
    }
    // No name is required to watch. The nonce bump changes REPLAY's key, so watching while already
    // in REPLAY still builds a fresh screen.
    val watchReplay: (SavedReplay) -> Unit = { replay ->
        onActiveRecordedReplayChange(replay)
        onGameNonceChange(gameNonce + 1)
        onLaunchModeChange(DriftWordLaunchMode.REPLAY)
    }
    // The score argument is ignored; 0 and no challenger data go to shareDuelOrChallenge.
    val shareChallenge: (Int, String) -> Unit = { _, packet ->
        shareDuelOrChallenge(dictionary, context, identityState, 0, packet, null)
    }
    // The hub's sound button and the settings' switch both keep the choice for the next start.
    val setSoundEnabled: (Boolean) -> Unit = {
        DriftWordSettings.setSoundEnabled(context, it)
        onSoundEnabledChange(it)
    }
    // The replay's challengerData goes along, so a shared duel carries both sides.
    val shareReplay: (SavedReplay) -> Unit = { replay ->
        shareDuelOrChallenge(dictionary, context, identityState, 0, replay.encodedData, replay.challengerData)
    }

    // Only one branch of the when is composed at a time; the dialogs below draw over whichever
    // branch it is.
    Surface(modifier = Modifier.fillMaxSize(), color = DriftWordColors.Background) {
        when (launchMode) {
            DriftWordLaunchMode.MENU -> Column(Modifier.fillMaxSize().statusBarsPadding()) {
                // The hub's music loop, at the settings' music volume; none with sound off.
                val audio = if (soundEnabled) rememberDriftWordAudio(context) else null
                // Reruns when the volume or the audio object changes and resumes the loop rather
                // than restarting it. With sound off, audio is null and nothing plays.
                LaunchedEffect(audio, musicVolume) {
                    audio?.musicVolumeScale = musicVolume
                    audio?.playMusicLoop(fromBeginning = false)
                }
                // Top-right controls; MENU here opens the STARTUP card, and back from that card
                // returns here.
                Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                    DriftWordHelpButton(onClick = { showHelp = true }, animation = boardAnimationState)
                    // Goes through setSoundEnabled, so the toggle is saved as well as hoisted.
                    DriftWordAudioButton(onClick = { setSoundEnabled(!soundEnabled) }, animation = boardAnimationState)
                    TextButton(onClick = { onShowSettingsChange(true) }) { Text("SETTINGS", color = DriftWordColors.GoldWarm) }
                    TextButton(onClick = { onLaunchModeChange(DriftWordLaunchMode.STARTUP) }) { Text("MENU", color = DriftWordColors.GoldWarm) }
                }
                // The badge counts only NEW challenges, the personal best shows 0 when there is
                // none, and refresh bumps the leaderboard key.
                StartupScreen(
                    onPlay = startGame,
                    onDailyDrift = { runWithName { onLaunchModeChange(DriftWordLaunchMode.DAILY_DRIFT) } },
                    onNavigateToChallenges = { onLaunchModeChange(DriftWordLaunchMode.CHALLENGES) },
                    onNavigateToPersonalBest = { onLaunchModeChange(DriftWordLaunchMode.PERSONAL_BEST) },
                    playerName = playerIdentity.displayName,
                    flagCode = playerIdentity.flagCode,
                    onChangeName = { onShowNameEntryDialogChange(true) },
                    personalBestScore = personalBestState.value?.score ?: 0,
                    challengeCount = challengesState.value.count { it.status == ChallengeStatus.NEW },
                    playerId = playerIdentity.playerId,
                    worldRecordScore = globalWorldRecord,
                    worldRank = globalWorldRank,
                    leaderboardEntries = globalLeaderboardEntries,
                    leaderboardLoading = globalLeaderboardLoading,
                    leaderboardError = globalLeaderboardError,
                    onRefreshLeaderboard = { onLeaderboardRefreshKeyChange(leaderboardRefreshKey + 1) },
                    modifier = Modifier.weight(1f)
                )
            }
            // System back on this card returns to the hub rather than passing back to the caller.
            DriftWordLaunchMode.STARTUP -> Box(Modifier.fillMaxSize()) {
                BackHandler { onLaunchModeChange(DriftWordLaunchMode.MENU) }
                // Debug controls appear only when debugBuild is true; the profile picked here is
                // the one DEBUG runs.
                ModeSelectScreen(
                    selectedDebugProfile = debugProfile,
                    onDebugProfileSelected = { debugProfile = it },
                    showDebugControls = debugBuild,
                    onPlay = startGame,
                    onDebug = { onLaunchModeChange(DriftWordLaunchMode.DEBUG) },
                    onNavigateToRecords = { onLaunchModeChange(DriftWordLaunchMode.RECORDS) },
                    onLoadChallenge = { onLaunchModeChange(DriftWordLaunchMode.CHALLENGES) }
                )
                // Top-left back button, with the same target as system back.
                DriftWordBackButton(
                    onClick = { onLaunchModeChange(DriftWordLaunchMode.MENU) },
                    animation = boardAnimationState,
                    modifier = Modifier.align(Alignment.TopStart).statusBarsPadding()
                )
            }
            // Delete and clear run in the scope and write back into the local copies, so the list
            // updates without waiting for the caller.
            DriftWordLaunchMode.RECORDS -> RecordedRunsScreen(
                personalBest = personalBestState.value,
                replays = replaysState.value,
                playerName = playerIdentity.displayName,
                flagCode = playerIdentity.flagCode,
                onBack = exitToMenu,
                onWatch = watchReplay,
                onInspect = { replay ->
                    val decoded = DriftWordReplayProtocol.decodeReplay(replay.encodedData, dictionary.fingerprint)
                    inspectionReport = when (decoded) {
                        is DriftWordReplayProtocol.DecodeResult.Success -> DriftWordReplayProtocol.generateInspectionReport(decoded.replay, dictionary)
                        is DriftWordReplayProtocol.DecodeResult.Failure -> decoded.error
                    }
                },
                onShare = shareReplay,
                onDelete = { replay -> scope.launch { deleteReplayAndRefresh(context, replay, replaysState, duelsState, personalBestState) } },
                onClear = { preservePb -> scope.launch { clearReplaysAndRefresh(context, !preservePb, replaysState, duelsState, personalBestState) } }
            )
            // Decoded again on each recomposition; only the stats are remembered, keyed on the
            // best replay.
            DriftWordLaunchMode.PERSONAL_BEST -> {
                val best = personalBestState.value
                val decoded = best?.let { DriftWordReplayProtocol.decodeReplay(it.encodedData, dictionary.fingerprint) }
                // The stats screen needs both a stored best and a successful decode; otherwise the
                // fallback below shows.
                if (best != null && decoded is DriftWordReplayProtocol.DecodeResult.Success) {
                    PersonalBestScreen(
                        stats = remember(best) { DriftWordReplayProtocol.getReplayStats(decoded.replay, dictionary) },
                        playerName = playerIdentity.displayName,
                        flagCode = playerIdentity.flagCode,
                        onBack = exitToMenu,
                        onWatch = { watchReplay(best) },
                        onShare = { shareReplay(best) }
                    )
                } else {
                    // A tap anywhere on the fallback goes back to the menu.
                    Box(Modifier.fillMaxSize().clickable(onClick = exitToMenu), contentAlignment = Alignment.Center) {
                        Text("NO PERSONAL BEST YET", color = DriftWordColors.GoldWarm)
                    }
                }
            }
            // Deletes run in the scope against challengesState. The random-opponent request gets
            // the local holders so it can update the in-flight flag and the challenge list.
            DriftWordLaunchMode.CHALLENGES -> ChallengesScreen(
                challenges = challengesState.value,
                replays = duelsState.value,
                playerName = playerIdentity.displayName,
                playerFlagCode = playerIdentity.flagCode,
                playerUid = playerIdentity.playerId,
                randomMatchInProgress = randomMatchInProgress.value,
                onRandomOpponent = {
                    onRequestRandomOpponent(
                        context, dictionary, scope, randomMatchInProgress, personalBestState, identityState,
                        openChallenge, activeRandomPlayerPbPayload, challengesState
                    )
                },
                onBack = exitToMenu,
                onPlayChallenge = openChallenge,
                onWatchDuel = { _, replay -> watchReplay(replay) },
                onReplyChallenge = shareReplay,
                onShareDuel = { _, replay -> shareReplay(replay) },
                onDelete = { challenge -> scope.launch { deleteChallengeInBackground(context, challenge, challengesState) } }
            )
            // A play-again bump of gameNonce restarts the game in place with fresh state.
            DriftWordLaunchMode.PLAY -> key(gameNonce) {
                ModeGameScreen(
                    dictionary = dictionary,
                    identity = playerIdentity,
                    onBack = { showQuitDialog = true },
                    onPlayAgain = { onGameNonceChange(gameNonce + 1) },
                    onMenu = exitToMenu,
                    onSendChallenge = shareChallenge,
                    onReport = onPendingShareTextChange,
                    soundEnabled = soundEnabled,
                    hapticsEnabled = hapticsEnabled,
                    musicVolume = musicVolume,
                    effectsVolume = effectsVolume,
                    onRunRecorded = onRunRecorded
                )
            }
            DriftWordLaunchMode.REPLAY -> key(gameNonce) {
                // A stored run (or duel) is watched; an opened challenge is played against its
                // challenger's trail, and the run answers it.
                val recorded = activeRecordedReplay?.let { decodeOrNull(it.encodedData, dictionary) }
                // Decoded challenger trail of a stored duel, or null if there is none or it fails
                // to decode.
                val recordedChallenger = activeRecordedReplay?.challengerData?.let { decodeOrNull(it, dictionary) }
                // A challenge is played only when nothing recorded decodes and no challenger
                // replay is set. Opening a stored duel yields null here and a read-only screen;
                // opening a challenge with both replay states empty yields it and an interactive
                // run.
                val challenge = activeChallenge.takeIf { recorded == null && activeChallengerReplay == null }
                // With a challenge, activeReplay is passed as the challenger trail and the
                // recorded run carries the challenge id; otherwise that id is empty.
                ModeGameScreen(
                    dictionary = dictionary,
                    identity = playerIdentity,
                    initialReplay = recorded ?: activeReplay,
                    initialChallengerReplay = if (challenge != null) activeReplay else recordedChallenger ?: activeChallengerReplay,
                    initialChallengerName = challengerNameLabel,
                    initialChallengeData = activeChallengeData ?: challenge?.let { ChallengeData(it.senderName, it.score, it.encodedData) },
                    readOnly = challenge == null,
                    onBack = { if (challenge != null) showQuitDialog = true else onBack() },
                    onPlayAgain = { onGameNonceChange(gameNonce + 1) },
                    onMenu = exitToMenu,
                    onSendChallenge = { _, packet ->
                        shareDuelOrChallenge(dictionary, context, identityState, 0, packet, challenge?.encodedData)
                    },
                    onReport = onPendingShareTextChange,
                    soundEnabled = soundEnabled,
                    hapticsEnabled = hapticsEnabled,
                    musicVolume = musicVolume,
                    effectsVolume = effectsVolume,
                    onRunRecorded = { score, packet, _ -> onRunRecorded(score, packet, challenge?.id ?: "") }
                )
            }
            // Compares the stored date with today's UTC key, so at most one Daily Drift game per
            // UTC day reaches this screen.
            DriftWordLaunchMode.DAILY_DRIFT -> if (DriftWordSettings.getDailyDriftLastDate(context) == DailyDrift.todayKey()) {
                // Today's drift was already played: its results show instead of a new game.
                LaunchedEffect(Unit) {
                    // A stored player count of 0 or less means no standing came back for today's
                    // send, so the stored score is sent again before showing results.
                    if (DriftWordSettings.getDailyDriftLastPlayers(context) <= 0) sendDailyScore(DriftWordSettings.getDailyDriftLastScore(context))
                    onLaunchModeChange(DriftWordLaunchMode.DAILY_DRIFT_RESULTS)
                }
            } else {
                // Seeded from the UTC date, so every player gets the same board. No onPlayAgain is
                // passed.
                ModeGameScreen(
                    dictionary = dictionary,
                    identity = playerIdentity,
                    explicitSeed = DailyDrift.todaySeed(),
                    isDailyDrift = true,
                    onBack = { showQuitDialog = true },
                    onMenu = exitToMenu,
                    onSendChallenge = shareChallenge,
                    onReport = onPendingShareTextChange,
                    soundEnabled = soundEnabled,
                    hapticsEnabled = hapticsEnabled,
                    musicVolume = musicVolume,
                    effectsVolume = effectsVolume,
                    onRunRecorded = onRunRecorded,
                    onScoreAvailable = { score ->
                        DriftWordSettings.setDailyDriftLastScore(context, score)
                        DriftWordSettings.setDailyDriftLastDate(context, DailyDrift.todayKey())
                        // Until today's send answers, no standing is stored, so a later visit sends again.
                        DriftWordSettings.setDailyDriftLastPlayers(context, 0)
                        sendDailyScore(score)
                        onLaunchModeChange(DriftWordLaunchMode.DAILY_DRIFT_RESULTS)
                    }
                )
            }
            // Score and date come from settings, while percentile and players come from the local
            // holders that sendDailyScore updates; Retry resends the stored score.
            DriftWordLaunchMode.DAILY_DRIFT_RESULTS -> DailyDriftResultsScreen(
                score = DriftWordSettings.getDailyDriftLastScore(context),
                percentile = dailyPercentile.intValue,
                players = dailyPlayers.intValue,
                dateKey = DriftWordSettings.getDailyDriftLastDate(context),
                flagCode = playerIdentity.flagCode,
                onBack = exitToMenu,
                onRetry = { sendDailyScore(DriftWordSettings.getDailyDriftLastScore(context)) }
            )
            // Uses the debugProfile chosen on STARTUP and leaves through exitToMenu.
            DriftWordLaunchMode.DEBUG -> DebugModeScreen(dictionary, context, scope, debugProfile, debugProgressMessage, onDebugProgressMessageChange, showDebugPanel, onShowDebugPanelChange, onBack = exitToMenu)
        }

        // Opened by back from PLAY, DAILY_DRIFT and an interactive challenge. Quit leaves through
        // exitToMenu; Resume only closes the dialog.
        if (showQuitDialog) {
            AlertDialog(
                onDismissRequest = { showQuitDialog = false },
                title = DriftWordAppLabels.quitGameTitle,
                text = DriftWordAppLabels.abandonGameMessage,
                confirmButton = {
                    TextButton(
                        onClick = {
                            showQuitDialog = false
                            exitToMenu()
                        },
                        content = DriftWordAppLabels.quitButtonLabel
                    )
                },
                dismissButton = { TextButton(onClick = { showQuitDialog = false }, content = DriftWordAppLabels.resumeButtonLabel) }
            )
        }

        // Sound and haptics are saved here before being hoisted, while the volumes go straight to
        // the caller. Changing identity closes settings before the name dialog opens.
        if (showSettings) {
            SettingsDialog(
                soundEnabled = soundEnabled,
                onSoundEnabledChange = setSoundEnabled,
                hapticsEnabled = hapticsEnabled,
                onHapticsEnabledChange = {
                    DriftWordSettings.setHapticsEnabled(context, it)
                    onHapticsEnabledChange(it)
                },
                musicVolume = musicVolume,
                onMusicVolumeChange = onMusicVolumeChange,
                effectsVolume = effectsVolume,
                onEffectsVolumeChange = onEffectsVolumeChange,
                onHowToPlay = { showHelp = true },
                onChangeIdentity = {
                    onShowSettingsChange(false)
                    onShowNameEntryDialogChange(true)
                },
                onResetScores = { showResetDialog = true },
                onDismiss = { onShowSettingsChange(false) }
            )
        }
        // Confirming passes true, the value RECORDS' clear passes when the personal best is not
        // kept.
        if (showResetDialog) {
            ResetScoresDialog(
                onConfirm = {
                    showResetDialog = false
                    scope.launch { clearReplaysAndRefresh(context, true, replaysState, duelsState, personalBestState) }
                },
                onDismiss = { showResetDialog = false }
            )
        }
        // Reachable from the hub's help button and from settings.
        if (showHelp) HowToPlayDialog(onDismiss = { showHelp = false })
        // Shows either an inspection report or a decode error text.
        inspectionReport?.let { report ->
            CompactDebugReportOverlay(title = "INSPECT", report = report, onClose = { inspectionReport = null })
        }
        // Share hands the text to the system chooser as plain text, then clears it; Close only
        // clears it.
        pendingShareText?.let { text ->
            AlertDialog(
                onDismissRequest = { onPendingShareTextChange(null) },
                text = { Text(text) },
                confirmButton = {
                    TextButton(onClick = {
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                        context.startActivity(Intent.createChooser(send, "Share"))
                        onPendingShareTextChange(null)
                    }) { Text("Share") }
                },
                dismissButton = { TextButton(onClick = { onPendingShareTextChange(null) }) { Text("Close") } }
            )
        }
        // The local copy gives the dialog and its Play Now lambda a non-null challenge.
        val newChallenge = challengeToDialog
        // Later only hides the dialog and keeps challengeToDialog; Play Now clears both before
        // opening the challenge.
        if (showNewChallengeDialog && newChallenge != null) {
            AlertDialog(
                onDismissRequest = { onShowNewChallengeDialogChange(false) },
                title = { Text("New challenge from ${newChallenge.senderName}") },
                text = { Text("Score to beat: ${newChallenge.score}") },
                confirmButton = {
                    TextButton(
                        onClick = {
                            onShowNewChallengeDialogChange(false)
                            onChallengeToDialogChange(null)
                            openChallenge(newChallenge)
                        },
                        content = DriftWordAppLabels.playNowButtonLabel
                    )
                },
                dismissButton = {
                    TextButton(onClick = { onShowNewChallengeDialogChange(false) }, content = DriftWordAppLabels.laterButtonLabel)
                }
            )
        }
        // The identity is read back from settings after saving, so the caller gets the stored
        // form. The pending action is cleared before it runs, so an action that queues another is
        // not wiped; dismissing leaves it queued.
        if (showNameEntryDialog) {
            NameEntryDialog(
                initialName = playerIdentity.displayName,
                initialFlagCode = playerIdentity.flagCode,
                onConfirm = { name, flagCode ->
                    DriftWordSettings.savePlayerIdentity(context, name, flagCode)
                    onPlayerIdentityChange(DriftWordSettings.getPlayerIdentity(context))
                    onShowNameEntryDialogChange(false)
                    val action = pendingNamedAction
                    onPendingNamedActionChange(null)
                    action?.invoke()
                },
                onDismiss = { onShowNameEntryDialogChange(false) }
            )
        }
    }
}

/**
 * Any decode failure becomes null, so callers fall back to the next replay source.
 */
private fun decodeOrNull(packet: String, dictionary: Dictionary): DriftWordReplayProtocol.DecodedReplay? =
    (DriftWordReplayProtocol.decodeReplay(packet, dictionary.fingerprint) as? DriftWordReplayProtocol.DecodeResult.Success)?.replay
