package com.example.driftword

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// Root screen of the app: holds the screen state and switches between the menu, games,
// replays, challenges and the Daily Drift.
@Composable
fun DriftWordApp(
    onSizeChange: (Int) -> Unit,
    dispatch: (() -> Unit) -> Unit,
    onScore: (Int?) -> Unit,
    sendChallenge: (Int, String, String?) -> Unit,
    dictionary: Dictionary,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These remember calls have no keys. The settings are read once, on first composition, and
    // change only through the assignments below. They are not saved if the composition is
    // recreated.
    var configSize by remember { mutableStateOf(DriftWordSettings.getConfigSize(context)) }
    var seed by remember { mutableStateOf<Long?>(null) }
    var launchMode by remember { mutableStateOf(DriftWordLaunchMode.MENU) }
    var savedReplays by remember { mutableStateOf(DriftWordSettings.getSavedReplays(context)) }
    var selectedReplay by remember { mutableStateOf<SavedReplay?>(null) }

    var identity by remember {
        mutableStateOf(
            PlayerIdentity(
                name = DriftWordSettings.getPersonName(context),
                flagCode = DriftWordSettings.getFlagCode(context),
            ),
        )
    }
    var challengePacket by remember { mutableStateOf<String?>(null) }
    var decodedReplay by remember { mutableStateOf<DriftWordReplayProtocol.DecodedReplay?>(null) }
    var challengerReplay by remember { mutableStateOf<DriftWordReplayProtocol.DecodedReplay?>(null) }
    var challengerName by remember { mutableStateOf("Challenger") }
    var challengeData by remember { mutableStateOf<ChallengeData?>(null) }
    var pendingPlayerWord by remember { mutableStateOf<String?>(null) }
    var inspectionReportText by remember { mutableStateOf("") }
    var replayLocked by remember { mutableStateOf(false) }
    var replayHidden by remember { mutableStateOf(false) }
    var isDond by remember { mutableStateOf(false) }
    var showDondDialog by remember { mutableStateOf(false) }
    var personalBestStats by remember { mutableStateOf("") }
    var nameList by remember { mutableStateOf<List<String>?>(null) }
    var sessionCount by remember { mutableStateOf(0) }
    // -1 and 0 stay in place until dailyDrift() copies the stored percentile and player count.
    var dailyPercentile by remember { mutableIntStateOf(-1) }
    var dailyPlayers by remember { mutableIntStateOf(0) }
    var showReportDialog by remember { mutableStateOf(false) }
    var reportResultText by remember { mutableStateOf("") }
    var gameAttemptCount by remember { mutableIntStateOf(0) }
    // This is read once per composition. Every branch below works from this value while handlers
    // assign launchMode.
    val currentMode = launchMode

    // Clearing seed leaves the seed choice to the game screen. The sessionCount bump gives the
    // play branch a new key, so a fresh game starts even when already in PLAY.
    fun playAgain() {
        dispatch {
            seed = null
            decodedReplay = null
            nameList = null
            sessionCount++
            launchMode = DriftWordLaunchMode.PLAY
        }
    }

    fun dailyDrift() {
        dispatch {
            val today = DailyDrift.todayKey()
            // Today's drift was already played: show the stored result instead of a new game.
            if (DriftWordSettings.getDailyDriftLastDate(context) == today) {
                val lastScore = DriftWordSettings.getDailyDriftLastScore(context)
                val lastPlayers = DriftWordSettings.getDailyDriftLastPlayers(context)
                dailyPercentile = DriftWordSettings.getDailyDriftLastPercentile(context)
                dailyPlayers = lastPlayers
                launchMode = DriftWordLaunchMode.DAILY_DRIFT_RESULTS
                // A stored result with no player count (0 or less) is handed to onScore again. A
                // positive count is shown as stored.
                if (lastPlayers <= 0) {
                    onScore(lastScore)
                }
                // This leaves only the dispatched block. No seed is set and no game starts; the
                // stored result is shown instead.
                return@dispatch
            }
            // This seed and sessionKey together key the daily game screen. The replay and
            // challenge state is cleared so nothing from a challenge carries into the daily game.
            seed = DailyDrift.todaySeed()
            decodedReplay = null
            challengerReplay = null
            challengePacket = null
            challengeData = null
            nameList = null
            sessionCount++
            launchMode = DriftWordLaunchMode.DAILY_DRIFT
        }
    }

    fun openChallenges() {
        launchMode = DriftWordLaunchMode.CHALLENGES
    }

    fun openPersonalBest() {
        // Nothing happens when no replay is selected. A decode failure only shows a toast and
        // stays on the current screen.
        selectedReplay?.let { replay ->
        when (val result = DriftWordReplayProtocol.decodeReplay(replay.encodedData, dictionary.fingerprint)) {
            is DriftWordReplayProtocol.DecodeResult.Success -> {
                val pbReplay = result.replay
                personalBestStats = DriftWordReplayProtocol.getReplayStats(pbReplay, dictionary)
                launchMode = DriftWordLaunchMode.PERSONAL_BEST
            }
            is DriftWordReplayProtocol.DecodeResult.Failure -> {
                android.widget.Toast.makeText(context, "PB Error: ${result.error}", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
        }
    }

    // The score and today's key are both written before onScore runs. Once the date matches,
    // dailyDrift() and the menu treat today as played and show this score.
    fun saveDailyScores(score: Int) {
        DriftWordSettings.setDailyDriftLastScore(context, score)
        DriftWordSettings.setDailyDriftLastDate(context, DailyDrift.todayKey())
        onScore(score)
        launchMode = DriftWordLaunchMode.DAILY_DRIFT_RESULTS
    }

    when (currentMode) {
        DriftWordLaunchMode.DAILY_DRIFT_RESULTS -> {
            DailyDriftResultsScreen(
                score = DriftWordSettings.getDailyDriftLastScore(context),
                players = dailyPlayers,
                percentile = dailyPercentile,
                modifier = modifier,
                onBack = { launchMode = DriftWordLaunchMode.MENU },
                onRefresh = { onScore(DriftWordSettings.getDailyDriftLastScore(context)) },
            )
        }

        DriftWordLaunchMode.DAILY_DRIFT -> {
            // remember(seed) resets sessionKey to 0 whenever the seed changes. onRetry bumps it to
            // rebuild the game with the same seed.
            var sessionKey by remember(seed) { mutableIntStateOf(0) }

            // Changing either key discards ModeGameScreen's remembered state, so a retry starts
            // the same seeded game from scratch instead of resuming it.
            key(seed, sessionKey) {
                ModeGameScreen(
                    dictionary = dictionary,
                    configSize = configSize,
                    identity = identity,
                    initialReplay = decodedReplay,
                    savedReplays = savedReplays,
                    initialChallengerReplay = challengerReplay,
                    initialChallengerName = challengerName,
                    pendingPlayerWord = pendingPlayerWord,
                    inspectionReportText = inspectionReportText,
                    explicitSeed = seed,
                    readOnly = false,
                    replayLocked = replayLocked,
                    sessionCount = sessionCount,
                    modifier = modifier,
                    onBack = { selectedReplay = null; playAgain() },
                    onConsumePlayerWord = { pendingPlayerWord = null },
                    onConsumeInspectionReport = { inspectionReportText = "" },
                    onSaveReplay = {},
                    onInspectReplay = {},
                    onSelectSavedReplay = {},
                    onDeleteSavedReplay = {},
                    isDond = isDond,
                    initialChallengeData = null,
                    personalBestStats = null,
                    onSendChallenge = { _, _ -> },
                    onRespondChallenge = { _, _ -> },
                    onDondChallenge = { _, _ -> },
                    onDondAction = {},
                    onPlayAgain = {},
                    onRetry = { sessionKey++ },
                    onChallenge = {},
                    onMenu = { playAgain() },
                    onUpdateIdentity = { n, f -> identity = identity.copy(name = n, flagCode = f) },
                    onAttemptFinished = { gameAttemptCount++ },
                    onScoreAvailable = ::saveDailyScores,
                    onRound = { _, _ -> },
                    dailyLeaderboard = DailyLeaderboardInfo(alreadyScored = false, pb = DriftWordSettings.getDailyDriftLastScore(context), percentile = dailyPercentile, players = dailyPlayers),
                )
            }
        }

        DriftWordLaunchMode.CHALLENGES -> {
            // Opening a replay from here clears challengePacket and the inspection text and
            // unlocks the replay. challengerReplay and challengeData keep their earlier values.
            ChallengesHubScreen(
                context = context,
                currentIdentity = identity,
                savedReplays = savedReplays,
                onBack = { launchMode = DriftWordLaunchMode.MENU },
                onViewReplay = { replay, _ ->
                    challengePacket = null
                    decodedReplay = replay
                    inspectionReportText = ""
                    replayLocked = false
                    replayHidden = false
                    launchMode = DriftWordLaunchMode.REPLAY
                }
            )
        }

        DriftWordLaunchMode.PERSONAL_BEST -> {
            PersonalBestScreen(
                context = context,
                currentIdentity = identity,
                currentPb = personalBestStats,
                onUpdateIdentity = { n, f ->
                    DriftWordSettings.setPersonName(context, n)
                    DriftWordSettings.setFlagCode(context, f)
                    identity = identity.copy(name = n, flagCode = f)
                },
                onBack = { launchMode = DriftWordLaunchMode.MENU },
                onShareReplay = { launchMode = DriftWordLaunchMode.MENU }
            )
        }

        DriftWordLaunchMode.REPLAY -> {
            // There is no key here, so ModeGameScreen keeps its state across changes to
            // decodedReplay. isDond is always true on this screen, whatever the menu setting.
            ModeGameScreen(
                dictionary = dictionary,
                configSize = configSize,
                identity = identity,
                initialReplay = decodedReplay,
                savedReplays = savedReplays,
                initialChallengerReplay = challengerReplay,
                initialChallengerName = challengerName,
                pendingPlayerWord = pendingPlayerWord,
                inspectionReportText = inspectionReportText,
                explicitSeed = null,
                readOnly = true,
                replayHidden = replayHidden,
                replayLocked = replayLocked,
                modifier = modifier,
                onBack = { launchMode = DriftWordLaunchMode.MENU; replayHidden = false },
                onConsumePlayerWord = { pendingPlayerWord = null },
                onConsumeInspectionReport = { inspectionReportText = "" },
                onSaveReplay = {},
                onInspectReplay = {},
                onSelectSavedReplay = {},
                onDeleteSavedReplay = {},
                onUpdateIdentity = { _, _ -> },
                isDond = true,
                initialChallengeData = challengeData,
                personalBestStats = null,
                onSendChallenge = { _, _ -> },
                onRespondChallenge = { _, _ -> },
                onDondChallenge = { _, _ -> },
                onDondAction = {},
                onPlayAgain = {},
                onRetry = {},
                onChallenge = {},
                onMenu = { launchMode = DriftWordLaunchMode.MENU; replayHidden = false },
                onReport = { report ->
                    reportResultText = report
                    showReportDialog = true
                    launchMode = DriftWordLaunchMode.MENU
                },
            )
        }

        DriftWordLaunchMode.LISTENING -> {
            // Sending passes the stored challengePacket as the third argument. It is null unless a
            // packet was received or a replay with challenger data was opened.
            com.example.driftword.ui.challenges.BluetoothListeningScreen(
                context = context,
                currentIdentity = identity,
                onBack = { launchMode = DriftWordLaunchMode.MENU },
                onRetry = { gameAttemptCount++ },
                onPacketReceived = {},
                onSendChallenge = { score, packet ->
                    dispatch { sendChallenge(score, packet, challengePacket) }
                },
                onReplayReceived = { replay, packet ->
                    decodedReplay = replay
                    challengePacket = packet
                    if (packet != null) {
                        // Only a successful decode replaces challengerReplay. If the packet fails
                        // to decode, the previous challenger stays, while decodedReplay and
                        // challengePacket already hold the new values.
                        val result = DriftWordReplayProtocol.decodeReplay(packet, dictionary.fingerprint)
                        if (result is DriftWordReplayProtocol.DecodeResult.Success) {
                            challengerReplay = result.replay
                        }
                    }
                    launchMode = DriftWordLaunchMode.REPLAY
                },
                onUpdateIdentity = { name, flagCode -> identity = identity.copy(name = name, flagCode = flagCode) },
            )
        }

        DriftWordLaunchMode.RADIO -> {
            com.example.driftword.ui.challenges.BluetoothRadioScreen(
                context = context,
                currentIdentity = identity,
                dictionaryFingerprint = dictionary.fingerprint,
                onBack = { launchMode = DriftWordLaunchMode.MENU },
                onPacketReceived = {},
                onSendChallenge = { score, packet ->
                    dispatch { sendChallenge(score, packet, challengePacket) }
                },
                onReplayReceived = { replay, packet ->
                    decodedReplay = replay
                    challengePacket = packet
                    if (packet != null) {
                         // This follows the same rule as the listening screen. This path also
                         // clears replayLocked and replayHidden before the replay opens.
                         val result = DriftWordReplayProtocol.decodeReplay(packet, dictionary.fingerprint)
                         if (result is DriftWordReplayProtocol.DecodeResult.Success) {
                             challengerReplay = result.replay
                         }
                    }
                    replayLocked = false
                    replayHidden = false
                    launchMode = DriftWordLaunchMode.REPLAY
                },
                onRespondChallenge = { challengePacket, responsePacket ->
                    // Read before launching so the response keeps the visibility it was sent with.
                    val showResult = !replayHidden
                    scope.launch {
                        // Here challengePacket is the lambda parameter, which shadows the state of
                        // the same name, so this handler neither reads nor changes the stored
                        // packet. Both packets must decode before anything changes. A failure of
                        // either leaves challengerReplay and decodedReplay as they were.
                        val challengeResult = DriftWordReplayProtocol.decodeReplay(challengePacket, dictionary.fingerprint)
                        val responseResult = DriftWordReplayProtocol.decodeReplay(responsePacket, dictionary.fingerprint)
                        if (challengeResult is DriftWordReplayProtocol.DecodeResult.Success &&
                            responseResult is DriftWordReplayProtocol.DecodeResult.Success
                        ) {
                            challengerReplay = challengeResult.replay
                            if (showResult) decodedReplay = responseResult.replay
                        }
                    }
                },
                onUpdateIdentity = { name, flagCode -> identity = identity.copy(name = name, flagCode = flagCode) },
            )
        }

        DriftWordLaunchMode.PLAY,
        DriftWordLaunchMode.AIRDROP,
        -> {
            // A new challengeData or a bumped sessionCount restarts this game screen from scratch.
            // onDondChallenge bumps sessionCount for exactly that.
            key(challengeData, sessionCount) {
                ModeGameScreen(
                    dictionary = dictionary,
                    configSize = configSize,
                    identity = identity,
                    initialReplay = decodedReplay,
                    savedReplays = savedReplays,
                    initialChallengerReplay = challengerReplay,
                    initialChallengerName = challengerName,
                    pendingPlayerWord = pendingPlayerWord,
                    inspectionReportText = inspectionReportText,
                    explicitSeed = seed,
                    readOnly = replayLocked,
                    replayHidden = replayHidden,
                    replayLocked = replayLocked,
                    sessionCount = sessionCount,
                    modifier = modifier,
                    onBack = { playAgain() },
                    onConsumePlayerWord = { pendingPlayerWord = null },
                    onConsumeInspectionReport = { inspectionReportText = "" },
                    onSaveReplay = {},
                    onInspectReplay = {},
                    onSelectSavedReplay = {},
                    onDeleteSavedReplay = {},
                    onUpdateIdentity = { n, f -> identity = identity.copy(name = n, flagCode = f) },
                    isDond = isDond,
                    initialChallengeData = challengeData,
                    personalBestStats = null,
                    onSendChallenge = { score, packet ->
                        dispatch { sendChallenge(score, packet, challengePacket) }
                    },
                    onRespondChallenge = { _, _ -> },
                    onDondChallenge = { _, _ -> sessionCount++ },
                    onDondAction = {},
                    onPlayAgain = {},
                    onRetry = {},
                    onChallenge = {},
                    onMenu = { playAgain() },
                    onAttemptFinished = { gameAttemptCount++ },
                    onRound = { _, _ -> },
                    onScoreAvailable = { _ -> },
                    dailyLeaderboard = DailyLeaderboardInfo(),
                )
            }
        }

        DriftWordLaunchMode.MENU -> {
            // A size change updates the local configSize and also goes out through onSizeChange.
            // The game screens receive the local value.
            GameMenu(
                current = configSize,
                identity = identity,
                onSelectionChange = {
                    configSize = it
                    onSizeChange(it)
                },
                onUpdateIdentity = { n, f -> identity = identity.copy(name = n, flagCode = f) },
                onPlay = ::playAgain,
                onDailyDrift = ::dailyDrift,
                dailyDriftScore = DriftWordSettings.getDailyDriftLastScore(context).takeIf { DriftWordSettings.getDailyDriftLastDate(context) == DailyDrift.todayKey() },
                dailyDriftPlayers = dailyPlayers,
                dailyDriftPercentile = dailyPercentile,
                onChallenges = ::openChallenges,
                onPersonalBest = ::openPersonalBest,
                onResetScores = { showDondDialog = true },
                onDondChange = { enabled ->
                    scope.launch {
                        // These writes run in a coroutine, so they land after the click handler
                        // returns. The replay list is reloaded from settings and the selection
                        // dropped.
                        isDond = enabled
                        savedReplays = DriftWordSettings.getSavedReplays(context)
                        selectedReplay = null
                    }
                },
                savedReplays = savedReplays,
                onSelectSavedReplay = { replay -> selectedReplay = replay },
                isDond = isDond,
                selectedReplay = selectedReplay,
                personalBestStats = personalBestStats                    ,
                canShowReport = personalBestStats.isNotBlank(),
                canShowBestResults = savedReplays.isNotEmpty(),
                bestResultsTitle = personalBestStats.ifBlank { "No Best Results Card yet" },
                onViewReplay = { replay ->
                    challengePacket = null
                    when (val result = DriftWordReplayProtocol.decodeReplay(replay.encodedData, dictionary.fingerprint)) {
                        is DriftWordReplayProtocol.DecodeResult.Success -> {
                            decodedReplay = result.replay
                            challengerReplay = null
                            challengeData = null
                            // Any replay other than the selected one brings its stored challenger along.
                            if (replay.id != selectedReplay?.id) {
                                val challengerData = replay.challengerData
                                if (challengerData != null) {
                                    challengePacket = challengerData
                                    val challengerResult = DriftWordReplayProtocol.decodeReplay(challengerData, dictionary.fingerprint)
                                    if (challengerResult is DriftWordReplayProtocol.DecodeResult.Success) {
                                        challengerReplay = challengerResult.replay
                                        // The display name falls back to "Challenger" when blank,
                                        // but ChallengeData keeps the raw, possibly blank, name.
                                        // This replay's own encoded data serves as challengeSeed.
                                        challengerName = challengerResult.replay.playerName.ifBlank { "Challenger" }
                                        challengeData = ChallengeData(
                                            challengerName = challengerResult.replay.playerName,
                                            challengerScore = challengerResult.replay.score,
                                            challengerEncodedData = challengerData,
                                            challengeSeed = replay.encodedData,
                                        )
                                    }
                                }
                            }
                            // The replay screen takes no sessionCount. This bump only takes effect
                            // when the play branch next composes with a fresh key.
                            sessionCount++
                            launchMode = DriftWordLaunchMode.REPLAY
                        }
                        is DriftWordReplayProtocol.DecodeResult.Failure -> {
                            Toast.makeText(context, "Replay Error: ${result.error}", Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                onInspectReplay = { replay ->
                    when (val result = DriftWordReplayProtocol.decodeReplay(replay.encodedData, dictionary.fingerprint)) {
                        is DriftWordReplayProtocol.DecodeResult.Success -> {
                            // The report is only stored here. The game screens reset it to an
                            // empty string through onConsumeInspectionReport.
                            inspectionReportText = DriftWordReplayProtocol.generateInspectionReport(result.replay, dictionary)
                        }
                        is DriftWordReplayProtocol.DecodeResult.Failure -> {
                            android.widget.Toast.makeText(context, "Inspection Error: ${result.error}", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                onChallenge = { replay ->
                    dispatch { sendChallenge(replay.score, replay.encodedData, replay.challengerData) }
                },
                onDeleteSavedReplay = { replay ->
                    scope.launch {
                        // savedReplays is reassigned first so that the filtered list, not the old
                        // one, is persisted. Deleting an id that is absent leaves the list
                        // unchanged but still writes it.
                        savedReplays = savedReplays.filter { other -> other.id != replay.id }
                        DriftWordSettings.setSavedReplays(context, savedReplays)
                        // Only deleting the selected replay clears the selection and
                        // personalBestStats. Clearing the stats also turns off canShowReport.
                        if (selectedReplay?.id == replay.id) {
                            selectedReplay = null
                            personalBestStats = ""
                        }
                    }
                },
                onBackFromReplay = { selectedReplay = null },
                onRetry = { gameAttemptCount++ },
                onMenu = { launchMode = DriftWordLaunchMode.MENU },
            )
        }
    }

    if (showDondDialog) {
        AlertDialog(
            onDismissRequest = { showDondDialog = false },
            title = { Text("Reset scores and delete saved replays?") },
            text = { Text("Reset saved results.") },
            confirmButton = {
                Button(onClick = { showDondDialog = false; isDond = true }) {
                    Text("Confirm reset")
                }
            },
            dismissButton = { OutlinedButton(onClick = { showDondDialog = false }) { Text("Cancel") } }
        )
    }

    // The replay screen's onReport sets this flag and switches to the menu in the same handler, so
    // the dialog opens over the menu.
    if (showReportDialog) {
        // Modifier order matters in the column below. heightIn comes before verticalScroll so a
        // long report scrolls inside 200 dp. padding comes after it so the padding scrolls with
        // the text. clip precedes background so the white fill takes the rounded shape.
        AlertDialog(
            onDismissRequest = { showReportDialog = false },
            title = { Text("Player Report") },
            text = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(MaterialTheme.shapes.small)
                        .background(Color.White)
                        .heightIn(max = 200.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(12.dp)
                ) {
                    Text(text = reportResultText)
                }
            },
            confirmButton = {
                Button(onClick = {
                    showReportDialog = false
                    launchMode = DriftWordLaunchMode.MENU
                }) { Text("OK") }
            }
        )
    }
}
