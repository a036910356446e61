/*
 * Drives the word game's screen flow and its random-opponent matchmaking. DriftWordApp keeps
 * remembered Compose state and picks a screen by DriftWordLaunchMode, and its callbacks rewrite
 * that state to move between the menu, games, replays, challenges and records. Every packet goes
 * through DriftWordReplayProtocol.decodeReplay with the dictionary's fingerprint, and a Failure
 * ends the step with a toast. onRequestRandomOpponent re-encodes the personal best, raises the
 * in-progress flag and launches requestRandomOpponent, which stores the match, refreshes the list,
 * hands the challenge on and lowers the flag. syncRandomOpponentResults later stores finished
 * duels and acknowledges them, and the many small top-level functions each read or write one
 * MutableState or chain a few such writes.
 */
package com.example.driftword

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.launch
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.material3.TextButton
import kotlinx.coroutines.CoroutineScope

/**
 * Runs after onRequestRandomOpponent has raised randomMatchInProgress, and clears it on every
 * exit. On a match it decodes the opponent's packet, stores it as a random-opponent challenge,
 * reloads storedChallenges and passes an equal Challenge to onRespondToChallenge. A queue with no
 * opponent yet, a request failure or an undecodable packet each end with a toast and leave the
 * store and the other states untouched.
 */
internal suspend fun requestRandomOpponent(
    queuePayload: String,
    playerIdentity: MutableState<PlayerIdentity>,
    appContext: Context,
    dictionary: Dictionary,
    onRespondToChallenge: (Challenge) -> Unit,
    activeRandomPlayerPbPayload: MutableState<String?>,
    storedChallenges: MutableState<List<Challenge>>,
    randomMatchInProgress: MutableState<Boolean>
) {
    // The finally clause covers the early returns inside fold and the when, and also any exception
    // from the store or the callback, so the flag cannot stay raised after this function leaves.
    try {
    // fold maps the Result straight to the opponent's packet. A failure shows its message, or a
    // generic text when the message is null, and a successful null means no opponent has been
    // found yet.
    val opponentPacket = RandomMatchApi.findMatch(
        playerId = playerIdentity.value.playerId,
        payload = queuePayload,
    ).fold(
        onSuccess = { matchedPayload ->
            matchedPayload ?: run {
                // Because Result.fold is inline, the return below leaves requestRandomOpponent
                // itself, not only the lambda, and the finally block still runs.
                Toast.makeText(appContext, "Waiting for a random opponent.", Toast.LENGTH_SHORT).show()
                return
            }
        },
        onFailure = { error ->
            Toast.makeText(appContext, error.message ?: "Random match failed.", Toast.LENGTH_SHORT).show()
            return
        },
    )
    // The opponent's packet is decoded with the local dictionary's fingerprint as the expected
    // one; only a Success carries on to the writes below, so a Failure stores nothing.
    val result = DriftWordReplayProtocol.decodeReplay(
        encoded = opponentPacket,
        expectedFingerprint = dictionary.fingerprint,
    )
    val replay = when (result) {
        is DriftWordReplayProtocol.DecodeResult.Failure -> {
            Toast.makeText(appContext, "Random match error: ${result.error}", Toast.LENGTH_SHORT).show()
            return
        }
        is DriftWordReplayProtocol.DecodeResult.Success -> result.replay
    }
    // This is set only after a successful decode, so a failed match keeps whatever payload was
    // recorded before; the value is the re-encoded personal best this player queued with.
    activeRandomPlayerPbPayload.value = queuePayload
    // Millis plus a random UUID give an id shaped like random-match-<millis>-<uuid>. The same
    // string names the stored record and the Challenge handed on, so later store lookups by id
    // find this match.
    val challengeInstanceId = "random-match-${System.currentTimeMillis()}-${UUID.randomUUID()}"
    // Blank names fall back to Random Opponent and blank flags to US, the same fallbacks the
    // in-memory Challenge below uses, so both copies show the same sender. Saving and the reload
    // below both run on the IO dispatcher.
    withContext(Dispatchers.IO) {
        ChallengeStore.saveChallenge(
            context = appContext,
            senderName = replay.playerName.ifBlank { "Random Opponent" },
            senderFlagCode = replay.flagCode.ifBlank { "US" },
            score = replay.score,
            encodedData = opponentPacket,
            senderId = replay.playerId,
            isRandomOpponent = true,
            instanceId = challengeInstanceId,
        )
    }
    // The whole list is reloaded rather than appended to, so storedChallenges matches the store
    // after the save. The assignment happens back on the caller's context once the IO block
    // returns.
    storedChallenges.value = withContext(Dispatchers.IO) { ChallengeStore.loadAllChallenges(appContext) }
    // The Challenge is built here instead of being read back from the store. Its timestamp is
    // taken anew, so it can be a few milliseconds later than the one inside the id, and its status
    // starts as NEW.
    onRespondToChallenge(
        Challenge(
            id = challengeInstanceId,
            senderName = replay.playerName.ifBlank { "Random Opponent" },
            senderFlagCode = replay.flagCode.ifBlank { "US" },
            score = replay.score,
            encodedData = opponentPacket,
            timestamp = System.currentTimeMillis(),
            status = ChallengeStatus.NEW,
            senderId = replay.playerId,
            isRandomOpponent = true,
        )
    )
    } finally {
        randomMatchInProgress.value = false
    }
}


/**
 * The state starts at STARTUP, whereas DriftWordApp's own launchMode starts at MENU; both values
 * show the same menu screen there.
 */
private fun launchModeState(): MutableState<DriftWordLaunchMode> = mutableStateOf(DriftWordLaunchMode.STARTUP)
/**
 * onExitGame and onBackPressed read and write the launch mode only through this pair.
 */
private fun readLaunchMode(state: MutableState<DriftWordLaunchMode>): DriftWordLaunchMode = state.value
private fun setLaunchMode(state: MutableState<DriftWordLaunchMode>, value: DriftWordLaunchMode) {
    state.value = value
}
private fun newTextState(): MutableState<String> = mutableStateOf("")
private fun readText(state: MutableState<String>): String = state.value

/**
 * The overlay, menu, pause, confirm and settings flags below each have a reader and a setter, and
 * onBackPressed checks them in a fixed order.
 */
private fun newOverlayOpenState(): MutableState<Boolean> = mutableStateOf(false)
private fun isOverlayOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setOverlayOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readChallenge(state: MutableState<Challenge>): Challenge {
    return state.value
}

private fun isPauseOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setPauseOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isConfirmOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setConfirmOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The pending action in this pair is non-nullable, unlike the one driftWordAppLambda27 reads, so
 * the two pairs serve different states; onActionRequested writes this one.
 */
private fun readPendingAction(state: MutableState<() -> Unit>): () -> Unit = state.value
private fun setPendingAction(state: MutableState<() -> Unit>, value: () -> Unit) {
    state.value = value
}
private fun readPlayerIdentity(state: MutableState<PlayerIdentity>): PlayerIdentity = state.value
private fun isSettingsOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setSettingsOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads the persisted sound setting once, when the state is created. Writing the state alone does
 * not persist it; setAndSaveSoundEnabled adds that step.
 */
private fun newSoundState(context: Context): MutableState<Boolean> {
    return mutableStateOf(DriftWordSettings.isSoundEnabled(context))
}

private fun isSoundOn(state: MutableState<Boolean>): Boolean = state.value
private fun setSoundOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Follows the same pattern as newSoundState for haptics: the state is seeded from settings once
 * and persisted only through setAndSaveHapticsEnabled.
 */
private fun newHapticsState(context: Context): MutableState<Boolean> {
    return mutableStateOf(DriftWordSettings.isHapticsEnabled(context))
}

private fun isHapticsOn(state: MutableState<Boolean>): Boolean = state.value
private fun setHapticsOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLeaderboardOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setLeaderboardOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
/**
 * encodedReplayData is read and written through this pair: onChallengeReceived fills it, and
 * onExitGame and onBackPressed clear it.
 */
private fun readEncodedData(state: MutableState<String?>): String? = state.value
private fun setEncodedData(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * pendingReplay and loadedReplay share a type. onExitGame and onBackPressed clear both, while
 * onChallengeReceived fills only loadedReplay.
 */
private fun readPendingReplay(state: MutableState<DriftWordReplayProtocol.DecodedReplay?>): DriftWordReplayProtocol.DecodedReplay? {
    return state.value
}
private fun setPendingReplay(state: MutableState<DriftWordReplayProtocol.DecodedReplay?>, value: DriftWordReplayProtocol.DecodedReplay?) {
    state.value = value
}

private fun newSecondsState(): MutableFloatState = mutableFloatStateOf(DEFAULT_START_TIME_SECONDS)
private fun readSeconds(state: MutableFloatState): Float = state.floatValue
private fun newStepState(): MutableFloatState = mutableFloatStateOf(12f)
private fun readStep(state: MutableFloatState): Float = state.floatValue
private fun newProfileState(): MutableState<DebugRunProfile> {
    return mutableStateOf(DebugRunProfile.STRESS)
}

private fun readDebugProfile(state: MutableState<DebugRunProfile>): DebugRunProfile = state.value
private fun readReplayList(state: MutableState<List<SavedReplay>>): List<SavedReplay> = state.value
private fun readReplayHistory(state: MutableState<List<SavedReplay>>): List<SavedReplay> {
    return state.value
}

private fun readPersonalBest(state: MutableState<SavedReplay?>): SavedReplay? = state.value
private fun readLoadedReplay(state: MutableState<DriftWordReplayProtocol.DecodedReplay?>): DriftWordReplayProtocol.DecodedReplay? {
    return state.value
}
private fun setLoadedReplay(state: MutableState<DriftWordReplayProtocol.DecodedReplay?>, value: DriftWordReplayProtocol.DecodedReplay?) {
    state.value = value
}

/**
 * replaySeed: onChallengeReceived copies the decoded replay's initial seed in, and onExitGame
 * clears it.
 */
private fun readSeed(state: MutableState<Long?>): Long? = state.value
private fun setSeed(state: MutableState<Long?>, value: Long?) {
    state.value = value
}
private fun readChallengerName(state: MutableState<String?>): String? = state.value
/**
 * Unlike the state it writes, this setter takes a non-null String, so it can replace the
 * challenger name but never clear it to null.
 */
private fun setChallengerName(state: MutableState<String?>, value: String) {
    state.value = value
}
private fun readChallengeData(state: MutableState<ChallengeData?>): ChallengeData? = state.value
private fun setChallengeData(state: MutableState<ChallengeData?>, value: ChallengeData?) {
    state.value = value
}
private fun readWords(state: MutableState<List<String>?>): List<String>? = state.value
private fun setWords(state: MutableState<List<String>?>, value: List<String>?) {
    state.value = value
}
/**
 * counter starts at 0, and onChallengeReceived adds one for each successful receipt.
 */
private fun newCounterState(): MutableState<Int> = mutableStateOf(0)
private fun readCounter(state: MutableState<Int>): Int = state.value
private fun setCounter(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun readPendingError(state: MutableState<String?>): String? = state.value
private fun setPendingError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readReplayStats(state: MutableState<DriftWordReplayProtocol.ReplayStats?>): DriftWordReplayProtocol.ReplayStats? {
    return state.value
}

private fun readChallengeList(state: MutableState<List<Challenge>>): List<Challenge> = state.value
/**
 * The four Int readers and the four setters below have identical bodies, and each touches only the
 * MutableIntState passed in. The caller must pass the matching state, because the types cannot
 * tell them apart.
 */
private fun readPercentile(state: MutableIntState): Int = state.intValue
private fun readPlayerCount(state: MutableIntState): Int = state.intValue
private fun readWorldRecord(state: MutableIntState): Int = state.intValue
private fun readRank(state: MutableIntState): Int = state.intValue
private fun setPercentile(state: MutableIntState, value: Int) {
    state.intValue = value
}
private fun setPlayerCount(state: MutableIntState, value: Int) {
    state.intValue = value
}
private fun setWorldRecord(state: MutableIntState, value: Int) {
    state.intValue = value
}
private fun setRank(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readLeaderboard(state: MutableState<List<GlobalLeaderboardEntry>>): List<GlobalLeaderboardEntry> {
    return state.value
}

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value
private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun isRankingOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setRankingOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun newIntCounterState(): MutableIntState = mutableIntStateOf(0)

private fun readIntCounter(state: MutableIntState): Int = state.intValue
/**
 * onRequestRandomOpponent uses this pair on randomMatchInProgress to guard against a second
 * request while one is still running.
 */
private fun isSubmitting(state: MutableState<Boolean>): Boolean = state.value
private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun isRandomOpponent(state: MutableState<Boolean>): Boolean = state.value
private fun setRandomOpponent(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun isRandomReciprocal(state: MutableState<Boolean>): Boolean = state.value
private fun setRandomReciprocal(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
/**
 * randomOpponentStatus is cleared by onExitGame. onChallengeReceived clears it too, except for a
 * random-opponent challenge that is not reciprocal.
 */
private fun readStatusText(state: MutableState<String?>): String? = state.value
private fun setStatusText(state: MutableState<String?>, value: String?) {
    state.value = value
}
private fun isBusy(state: MutableState<Boolean>): Boolean = state.value
private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
/**
 * getPlayerIdentity has the same body as readPlayerIdentity above; syncRandomOpponentResults uses
 * this one.
 */
private fun getPlayerIdentity(state: MutableState<PlayerIdentity>): PlayerIdentity = state.value
/**
 * The sync flag is checked and raised by syncRandomOpponentResults and lowered in its finally
 * block.
 */
private fun isSyncInProgress(state: MutableState<Boolean>): Boolean = state.value
private fun setSyncInProgress(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
/**
 * setChallenges and setSelectedChallenge receive the refreshed list and the opened reciprocal
 * challenge after a sync.
 */
private fun setChallenges(state: MutableState<List<Challenge>>, value: List<Challenge>) {
    state.value = value
}
private fun setSelectedChallenge(state: MutableState<Challenge?>, value: Challenge?) {
    state.value = value
}
/**
 * A plain Boolean setter; syncRandomOpponentResults uses it to open the challenge grid after
 * storing a reciprocal challenge.
 */
private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Copies the world record and the rank from one GlobalRankResult into their two states, with no
 * checks on the values.
 */
private fun onRankResult(
    worldRecord: MutableIntState,
    rank: MutableIntState,
    result: GlobalRankResult,
) {
    setWorldRecord(worldRecord, result.worldRecord)
    setRank(rank, result.rank)
}

/**
 * playerCount doubles as a status: -1 means no score or a failed submission, 0 means a submission
 * is pending, and a positive count comes from the server. Example: newScore null sets -1 and
 * leaves percentile as it was. newScore 420 first sets percentile and players to 0; a result with
 * percentile 73 and 1200 players then stores both in settings and shows them, while a null result
 * sets -1.
 */
internal fun onScoreSubmitted(
    playerCount: MutableIntState,
    percentile: MutableIntState,
    identity: MutableState<PlayerIdentity>,
    context: Context,
    newScore: Int?,
) {
    if (newScore == null) {
        setPlayerCount(playerCount, -1)
    } else {
        setPercentile(percentile, 0)
        setPlayerCount(playerCount, 0)
        // The day key is taken at submission time and sent along with the score and the current
        // player id and flag.
        DailyDriftApi.submitScore(
            DailyDrift.todayKey(),
            newScore,
            readPlayerIdentity(identity).playerId,
            readPlayerIdentity(identity).flagCode
        ) { result ->
            if (result != null) {
                // The result is written to settings before the states, so dailyDrift, when
                // reopened on the same day, shows the same percentile and player count.
                DriftWordSettings.setDailyDriftLastPercentile(context, result.percentile)
                DriftWordSettings.setDailyDriftLastPlayers(context, result.players)
                setPercentile(percentile, result.percentile)
                setPlayerCount(playerCount, result.players)
            } else {
                setPlayerCount(playerCount, -1)
            }
        }
    }
}

/**
 * Runs the action at once only for a player with a chosen name. A blank name, or DRIFTER in any
 * letter case (the fallback name used when a challenge is encoded), sends the action through the
 * confirm dialog instead. Example: displayName drifter stores the action in pendingAction and
 * opens showConfirmDialog. A later request overwrites a stored action that has not run yet.
 */
private fun onActionRequested(
    playerIdentity: MutableState<PlayerIdentity>,
    pendingAction: MutableState<() -> Unit>,
    showConfirmDialog: MutableState<Boolean>,
    action: () -> Unit,
) {
    if (!readPlayerIdentity(playerIdentity).displayName.isBlank() && 
        !readPlayerIdentity(playerIdentity).displayName.equals("DRIFTER", ignoreCase = true)) {
        action()
    } else {
        setPendingAction(pendingAction, action)
        setConfirmOpen(showConfirmDialog, true)
    }
}

/**
 * Leaves any game or replay for the menu. Only from PLAY or DAILY_DRIFT, and only when encoded
 * replay data exists, is performExitGame launched with that data, the context and
 * storedChallenges. The state is cleared and the mode switched right away, without waiting for
 * that coroutine.
 */
private fun onExitGame(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    launchMode: MutableState<DriftWordLaunchMode>,
    encodedReplayData: MutableState<String?>,
    context: Context,
    storedChallenges: MutableState<List<Challenge>>,
    loadedReplay: MutableState<DriftWordReplayProtocol.DecodedReplay?>,
    pendingReplay: MutableState<DriftWordReplayProtocol.DecodedReplay?>,
    replaySeed: MutableState<Long?>,
    challengeData: MutableState<ChallengeData?>,
    isRandomOpponent: MutableState<Boolean>,
    isRandomReciprocal: MutableState<Boolean>,
    randomOpponentStatus: MutableState<String?>,
) {
    if (readLaunchMode(launchMode) == DriftWordLaunchMode.PLAY || readLaunchMode(launchMode) == DriftWordLaunchMode.DAILY_DRIFT) {
        // The packet is copied into a local before the states are cleared below, so the launched
        // coroutine still receives it after encodedReplayData is set to null.
        val encoded = readEncodedData(encodedReplayData)
        if (encoded != null) {
            coroutineScope.launch {
                performExitGame(
                    encoded,
                    context,
                    storedChallenges,
                )
            }
        }
    }
    // Every replay, challenge and random-opponent field is reset in all modes, so the next game or
    // replay starts from empty state; launchMode is written last.
    setLoadedReplay(loadedReplay, null)
    setPendingReplay(pendingReplay, null)
    setEncodedData(encodedReplayData, null)
    setSeed(replaySeed, null)
    setChallengeData(challengeData, null)
    setRandomOpponent(isRandomOpponent, false)
    setRandomReciprocal(isRandomReciprocal, false)
    setStatusText(randomOpponentStatus, null)
    setLaunchMode(launchMode, DriftWordLaunchMode.MENU)
}

/**
 * Handles one layer per press, topmost first: splash overlay, pending error, menu, pause dialog,
 * confirm dialog, then settings. Only when all of them are closed does the launch mode decide.
 * Example: with pause and settings open, the first press closes pause and the second closes
 * settings. Because settings is checked before the game modes, a press in a game opens settings
 * and the next press closes it again.
 */
private fun onBackPressed(
    showSplashOverlay: MutableState<Boolean>,
    pendingError: MutableState<String?>,
    showMenu: MutableState<Boolean>,
    showPauseDialog: MutableState<Boolean>,
    showConfirmDialog: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
    launchMode: MutableState<DriftWordLaunchMode>,
    pendingReplay: MutableState<DriftWordReplayProtocol.DecodedReplay?>,
    loadedReplay: MutableState<DriftWordReplayProtocol.DecodedReplay?>,
    encodedReplayData: MutableState<String?>,
    challengeData: MutableState<ChallengeData?>,
) {
    if (isOverlayOpen(showSplashOverlay)) {
        setOverlayOpen(showSplashOverlay, false)
    } else if (readPendingError(pendingError) != null) {
        setPendingError(pendingError, null)
    } else if (isMenuOpen(showMenu)) {
        setMenuOpen(showMenu, false)
    } else if (isPauseOpen(showPauseDialog)) {
        setPauseOpen(showPauseDialog, false)
    } else if (isConfirmOpen(showConfirmDialog)) {
        setConfirmOpen(showConfirmDialog, false)
    } else if (isSettingsOpen(showSettings)) {
        setSettingsOpen(showSettings, false)
    } else if (readLaunchMode(launchMode) == DriftWordLaunchMode.PLAY || readLaunchMode(launchMode) == DriftWordLaunchMode.DEBUG || readLaunchMode(launchMode) == DriftWordLaunchMode.DAILY_DRIFT) {
        // In a game, back press opens the settings overlay
        setSettingsOpen(showSettings, true)
    } else if (readLaunchMode(launchMode) == DriftWordLaunchMode.REPLAY) {
        // Leaving a replay clears the loaded and pending replays, the encoded packet and the
        // challenge data before returning to the menu. replaySeed and the random-opponent fields
        // are not touched here.
        setLoadedReplay(loadedReplay, null)
        setPendingReplay(pendingReplay, null)
        setEncodedData(encodedReplayData, null)
        setChallengeData(challengeData, null)
        setLaunchMode(launchMode, DriftWordLaunchMode.MENU)
    } else if (readLaunchMode(launchMode) == DriftWordLaunchMode.STARTUP || readLaunchMode(launchMode) == DriftWordLaunchMode.MENU) {
        // On the main hub, back press does nothing
    } else {
        // Any other mode, such as the records, challenges or personal-best screens, simply goes
        // back to the menu.
        setLaunchMode(launchMode, DriftWordLaunchMode.MENU)
    }
}

/**
 * Starts a game against a received challenge. On a successful decode it loads the challenger's
 * replay, seed and names, sets the random-opponent flags from the challenge, bumps counter and
 * switches to PLAY. A failed decode only shows a toast and changes no state.
 */
private fun onChallengeReceived(
    baseDictionary: Dictionary,
    context: Context,
    loadedReplay: MutableState<DriftWordReplayProtocol.DecodedReplay?>,
    encodedReplayData: MutableState<String?>,
    challengerName: MutableState<String?>,
    replaySeed: MutableState<Long?>,
    words: MutableState<List<String>?>,
    isRandomOpponent: MutableState<Boolean>,
    isRandomReciprocal: MutableState<Boolean>,
    randomOpponentStatus: MutableState<String?>,
    challengeData: MutableState<ChallengeData?>,
    counter: MutableState<Int>,
    launchMode: MutableState<DriftWordLaunchMode>,
    challenge: Challenge,
) {
    when (val decodeResult = DriftWordReplayProtocol.decodeReplay(challenge.encodedData, baseDictionary.fingerprint)) {
        is DriftWordReplayProtocol.DecodeResult.Success -> {
            setLoadedReplay(loadedReplay, decodeResult.replay)
            setEncodedData(encodedReplayData, challenge.encodedData)
            // The display name falls back from the replay's name to the sender's name and then to
            // Challenger. ChallengeData below skips the last step, so when both names are blank
            // the game shows Challenger but ChallengeData holds a blank name.
            setChallengerName(challengerName, decodeResult.replay.playerName.ifBlank { challenge.senderName.ifBlank { "Challenger" } })
            setSeed(replaySeed, decodeResult.replay.initialSeed)
            setWords(words, null)
            setRandomOpponent(isRandomOpponent, challenge.isRandomOpponent)
            setRandomReciprocal(isRandomReciprocal, challenge.isRandomReciprocal)
            // The status text is kept only for a random-opponent challenge that is not reciprocal;
            // every other challenge clears it.
            if (!challenge.isRandomOpponent || challenge.isRandomReciprocal) setStatusText(randomOpponentStatus, null)
            
            // challengeId is the full encoded packet, not the stored challenge id. The target
            // score is the decoded replay's own score, not challenge.score.
            setChallengeData(challengeData, ChallengeData(
                challengerName = decodeResult.replay.playerName.ifBlank { challenge.senderName },
                targetScore = decodeResult.replay.score,
                challengeId = challenge.encodedData
            ))
            
            // counter goes up on every successful receipt, so receiving the same challenge twice
            // still yields a new value.
            setCounter(counter, readCounter(counter) + 1)
            setLaunchMode(launchMode, DriftWordLaunchMode.PLAY)
        }
        is DriftWordReplayProtocol.DecodeResult.Failure -> {
            Toast.makeText(context, "Challenge Error: ${decodeResult.error}", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Each guard below returns before the flag is raised, so no early exit leaves
 * randomMatchInProgress set. In order, the guards check for a request already running, a missing
 * personal best, a blank player id and an undecodable best.
 */
internal fun onRequestRandomOpponent(
    context: Context,
    baseDictionary: Dictionary,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    randomMatchInProgress: MutableState<Boolean>,
    personalBest: MutableState<SavedReplay?>,
    playerIdentity: MutableState<PlayerIdentity>,
    onRespondToChallenge: (Challenge) -> Unit,
    activeRandomPlayerPbPayload: MutableState<String?>,
    storedChallenges: MutableState<List<Challenge>>,
) {
    if (isSubmitting(randomMatchInProgress)) return
    
    val pb = readPersonalBest(personalBest)
    if (pb == null) {
        Toast.makeText(context, "Set a high score first.", Toast.LENGTH_SHORT).show()
        return
    }
    
    // The player id must be non-blank, because it goes into both the re-encoded packet and the
    // findMatch call.
    if (readPlayerIdentity(playerIdentity).playerId.isBlank()) {
        Toast.makeText(context, "Player identity is not ready.", Toast.LENGTH_SHORT).show()
        return
    }

    val pbDecoded = DriftWordReplayProtocol.decodeReplay(pb.encodedData, baseDictionary.fingerprint)
    if (pbDecoded is DriftWordReplayProtocol.DecodeResult.Failure) {
        Toast.makeText(context, "PB Error: ${pbDecoded.error}", Toast.LENGTH_SHORT).show()
        return
    }
    
    // Re-encode the personal best under the player's current identity as a challenge
    val decoded = (pbDecoded as DriftWordReplayProtocol.DecodeResult.Success).replay
    // Seed, events and score come from the stored best, while the name, id and flag come from the
    // current identity, with a blank name becoming DRIFTER. The result is encoded with the
    // CHALLENGE intent and becomes the queue payload.
    val ghostData = DriftWordReplayProtocol.encodeReplay(
        initialSeed = decoded.initialSeed,
        dictionaryFingerprint = baseDictionary.fingerprint,
        events = decoded.events,
        playerName = readPlayerIdentity(playerIdentity).displayName.ifBlank { "DRIFTER" },
        playerId = readPlayerIdentity(playerIdentity).playerId,
        flagCode = readPlayerIdentity(playerIdentity).flagCode,
        score = decoded.score,
        intent = DriftWordReplayProtocol.ReplayIntent.CHALLENGE
    )

    // The flag is set before the coroutine starts, so a second tap that arrives before it runs
    // returns early at the isSubmitting check. Clearing the flag is left to requestRandomOpponent,
    // which receives randomMatchInProgress.
    setSubmitting(randomMatchInProgress, true)
    coroutineScope.launch {
        requestRandomOpponent(
            queuePayload = ghostData,
            playerIdentity = playerIdentity,
            appContext = context,
            dictionary = baseDictionary,
            onRespondToChallenge = onRespondToChallenge,
            activeRandomPlayerPbPayload = activeRandomPlayerPbPayload,
            storedChallenges = storedChallenges,
            randomMatchInProgress = randomMatchInProgress
        )
    }
}

// Syncs random-opponent results: fetches them, saves the duels and reciprocal challenges,
// acknowledges the fully stored ones and reports the outcome to the player.
internal suspend fun syncRandomOpponentResults(
    dictionary: Dictionary,
    context: android.content.Context,
    playerIdentityState: MutableState<PlayerIdentity>,
    syncInProgressState: MutableState<Boolean>,
    challengesState: MutableState<List<Challenge>>,
    selectedChallengeState: MutableState<Challenge?>,
    showChallengeGridState: MutableState<Boolean>,
) {
    // A blank player id or a sync already running returns before the flag is touched. The flag is
    // raised outside the try, so every later exit, including the early returns, passes through the
    // finally that lowers it.
    val playerId = getPlayerIdentity(playerIdentityState).playerId
    if (playerId.isBlank() || isSyncInProgress(syncInProgressState)) return
    setSyncInProgress(syncInProgressState, true)
    try {
        // getOrElse with return leaves the whole function on a fetch failure, and an empty list
        // does the same; neither case shows a toast or acknowledges anything.
        val results = RandomMatchApi.fetchResults(playerId).getOrElse { return }
        if (results.isEmpty()) {
            return
        }
        // acknowledgedIds collects server ids to confirm in one call after the loop, and
        // savedReciprocalIds keeps them in result order. The two name variables end up holding the
        // names from the last saved duel and the last saved reciprocal.
        val acknowledgedIds = mutableListOf<Long>()
        val savedReciprocalIds = mutableListOf<String>()
        var shownDuelName: String? = null
        var shownReciprocalName: String? = null
        var hasNewResults = false

        results.forEach { result ->
            val challengeId = "random-result-${result.serverId}-duel"
            val reciprocalChallengeId = "random-result-${result.serverId}-reciprocal"

            // Both packets are decoded up front. The duel below needs both, so a failure in either
            // one skips the duel without a toast.
            val challengeDecode = DriftWordReplayProtocol.decodeReplay(
                encoded = result.challengePayload,
                expectedFingerprint = dictionary.fingerprint,
            )
            val responseDecode = DriftWordReplayProtocol.decodeReplay(
                encoded = result.responsePayload,
                expectedFingerprint = dictionary.fingerprint,
            )

            var duelSaved = false
            // The duel is stored only when both packets decode. The response becomes the sender's
            // entry, with the challenge packet as its parent and the challenge's player, name,
            // flag and score as the challenger.
            if (challengeDecode is DriftWordReplayProtocol.DecodeResult.Success &&
                responseDecode is DriftWordReplayProtocol.DecodeResult.Success
            ) {
                val challengeReplay = challengeDecode.replay
                val responseReplay = responseDecode.replay
                duelSaved = withContext(Dispatchers.IO) {
                    ChallengeStore.saveChallenge(
                        context = context,
                        senderName = responseReplay.playerName.ifBlank { "Random Opponent" },
                        senderFlagCode = responseReplay.flagCode.ifBlank { "US" },
                        score = responseReplay.score,
                        encodedData = result.responsePayload,
                        parentEncodedData = result.challengePayload,
                        challengerName = challengeReplay.playerName.ifBlank { "DRIFTER" },
                        challengerFlagCode = challengeReplay.flagCode.ifBlank { "US" },
                        challengerScore = challengeReplay.score,
                        senderId = responseReplay.playerId,
                        challengerId = challengeReplay.playerId,
                        instanceId = challengeId,
                    )
                }
                // Only a true result from saveChallenge counts as new and feeds the duel toast; a
                // false one is left to the stored-id check below.
                if (duelSaved) {
                    shownDuelName = responseReplay.playerName.ifBlank { "A random opponent" }
                    hasNewResults = true
                }
            }

            val reciprocalPayload = result.reciprocalChallengePayload
            var reciprocalSaved = false
            // A null or blank reciprocal payload means none was sent. A payload that fails to
            // decode is skipped without a toast, which leaves reciprocalSaved false for the check
            // below.
            if (!reciprocalPayload.isNullOrBlank()) {
                when (
                    val reciprocalDecode = DriftWordReplayProtocol.decodeReplay(
                        encoded = reciprocalPayload,
                        expectedFingerprint = dictionary.fingerprint,
                    )
                ) {
                    is DriftWordReplayProtocol.DecodeResult.Success -> {
                        val reciprocalReplay = reciprocalDecode.replay
                        reciprocalSaved = withContext(Dispatchers.IO) {
                            // Stored as a random opponent's reciprocal challenge, with no previous
                            // replay, unlike the duel.
                            ChallengeStore.saveChallenge(
                                context = context,
                                senderName = reciprocalReplay.playerName.ifBlank { "Random Opponent" },
                                senderFlagCode = reciprocalReplay.flagCode.ifBlank { "US" },
                                score = reciprocalReplay.score,
                                encodedData = reciprocalPayload,
                                senderId = reciprocalReplay.playerId,
                                isRandomOpponent = true,
                                isRandomReciprocal = true,
                                instanceId = reciprocalChallengeId,
                            )
                        }
                        // Only a saved reciprocal is queued for opening and raises hasNewResults,
                        // and its id is remembered in result order.
                        if (reciprocalSaved) {
                            shownReciprocalName = reciprocalReplay.playerName.ifBlank { "A random opponent" }
                            savedReciprocalIds += reciprocalChallengeId
                            hasNewResults = true
                        }
                    }
                    is DriftWordReplayProtocol.DecodeResult.Failure -> Unit
                }
            }

            // When the duel was not saved on this pass, the store is searched for its id, for
            // example one saved by an earlier sync. The || skips that load when the save
            // succeeded.
            val duelStored = duelSaved || withContext(Dispatchers.IO) {
                ChallengeStore.loadAllChallenges(context).any { it.id == challengeId }
            }
            val hasReciprocal = !reciprocalPayload.isNullOrBlank()
            // The same check runs for the reciprocal, but only when a payload exists and was not
            // saved now. With no payload, reciprocalStored just mirrors reciprocalSaved, which is
            // then false.
            val reciprocalStored = if (hasReciprocal && !reciprocalSaved) {
                withContext(Dispatchers.IO) {
                    ChallengeStore.loadAllChallenges(context).any { it.id == reciprocalChallengeId }
                }
            } else {
                reciprocalSaved
            }
            // A result is acknowledged only once its duel and any reciprocal challenge are stored.
            if (duelStored && (!hasReciprocal || reciprocalStored)) {
                // Example: a duel found in the store whose reciprocal payload failed to decode,
                // and is not in the store either, stays out of acknowledgedIds.
                acknowledgedIds += result.serverId
            }
        }

        if (acknowledgedIds.isNotEmpty()) {
            // All stored results are confirmed in one call. Its outcome is not checked here, and
            // the call runs even when nothing new was saved on this pass.
            RandomMatchApi.acknowledgeResults(playerId, acknowledgedIds)
        }

        // When every result was already stored, acknowledgment has still been sent, but the list,
        // the selection and the toasts stay as they are.
        if (!hasNewResults) return

        // The list is reloaded once after the loop, so the state shows every record saved during
        // this sync.
        val refreshedChallenges = withContext(Dispatchers.IO) {
            ChallengeStore.loadAllChallenges(context)
        }
        setChallenges(challengesState, refreshedChallenges)

        // Walking the saved reciprocal ids backwards picks the last one, in result order, that the
        // refreshed list actually contains; firstNotNullOfOrNull skips any id missing from it.
        val newlyOpenedChallenge = savedReciprocalIds.asReversed()
            .firstNotNullOfOrNull { reciprocalId ->
                refreshedChallenges.firstOrNull { it.id == reciprocalId }
            }

        // A reciprocal challenge wins over duels: it is selected, the challenge grid opens and
        // only the challenged-you-back toast shows, even when duels were also saved on this pass.
        if (newlyOpenedChallenge != null) {
            setSelectedChallenge(selectedChallengeState, newlyOpenedChallenge)
            setFlag(showChallengeGridState, true)
            Toast.makeText(
                context,
                "${shownReciprocalName ?: "A random opponent"} challenged you back.",
                Toast.LENGTH_SHORT,
            ).show()
        } else {
            // This is reached when hasNewResults holds but no saved reciprocal is in the refreshed
            // list. When no duel was saved on this pass, the name falls back to A random opponent.
            Toast.makeText(
                context,
                "${shownDuelName ?: "A random opponent"} played your PB.",
                Toast.LENGTH_SHORT,
            ).show()
        }
    } finally {
        setSyncInProgress(syncInProgressState, false)
    }
}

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
    // configSize, savedReplays and the identity fields are read from storage once, on first
    // composition, and kept by remember afterwards. Later changes in storage reach them only when
    // this code writes the state.
    var configSize by remember { mutableStateOf(DriftWordSettings.getConfigSize(context)) }
    var seed by remember { mutableStateOf<Long?>(null) }
    var launchMode by remember { mutableStateOf(DriftWordLaunchMode.MENU) }
    var savedReplays by remember { mutableStateOf(ReplayStore.loadAllReplays(context)) }
    var selectedReplay by remember { mutableStateOf<SavedReplay?>(null) }

    // The identity takes its player id from the stored identity but the name and flag from their
    // own settings. onUpdateIdentity in the game screens later changes the name and flag and keeps
    // the id.
    var identity by remember {
        mutableStateOf(
            PlayerIdentity(
                playerId = DriftWordSettings.getPlayerIdentity(context).playerId,
                displayName = DriftWordSettings.getPlayerName(context),
                flagCode = DriftWordSettings.getUserFlag(context),
            ),
        )
    }
    // challengePacket holds the parent packet sent along with challenges from PLAY. Only the
    // records screen's onWatch sets it to a non-null value, and dailyDrift and onWatchDuel clear
    // it.
    var challengePacket by remember { mutableStateOf<String?>(null) }
    var decodedReplay by remember { mutableStateOf<DriftWordReplayProtocol.DecodedReplay?>(null) }
    var challengerReplay by remember { mutableStateOf<DriftWordReplayProtocol.DecodedReplay?>(null) }
    var challengerName by remember { mutableStateOf("Challenger") }
    var challengeData by remember { mutableStateOf<ChallengeData?>(null) }
    var pendingPlayerWord by remember { mutableStateOf<String?>(null) }
    var inspectionReportText by remember { mutableStateOf("") }
    // replayLocked is passed as readOnly to PLAY and reset by onWatchDuel. replayHidden is passed
    // to the replay screens and reset whenever a replay is left.
    var replayLocked by remember { mutableStateOf(false) }
    var replayHidden by remember { mutableStateOf(false) }
    // isDond starts false, and only the reset dialog's confirm sets it to true.
    var isDond by remember { mutableStateOf(false) }
    var showDondDialog by remember { mutableStateOf(false) }
    var personalBestStats by remember { mutableStateOf<DriftWordReplayProtocol.ReplayStats?>(null) }
    var nameList by remember { mutableStateOf<List<String>?>(null) }
    var sessionCount by remember { mutableStateOf(0) }
    // dailyPercentile starts at -1 and dailyPlayers at 0 until dailyDrift loads the stored values;
    // both are passed to the results screen and to the daily leaderboard info.
    var dailyPercentile by remember { mutableIntStateOf(-1) }
    var dailyPlayers by remember { mutableIntStateOf(0) }
    var showReportDialog by remember { mutableStateOf(false) }
    var reportResultText by remember { mutableStateOf("") }
    // gameAttemptCount rises once for each finished attempt in normal and daily games.
    var gameAttemptCount by remember { mutableIntStateOf(0) }
    // The mode is read once for this composition; the when below branches on this snapshot while
    // callbacks write launchMode.
    val currentMode = launchMode

    // Starts a fresh normal game through dispatch: seed, decoded replay and name list are cleared,
    // and sessionCount goes up. sessionCount is part of the PLAY branch's key, so the game screen
    // is recreated even when PLAY was already showing. challengerReplay and challengeData are left
    // as they are.
    fun playAgain() {
        dispatch {
            seed = null
            decodedReplay = null
            nameList = null
            sessionCount++
            launchMode = DriftWordLaunchMode.PLAY
        }
    }

    // Starts today's Daily Drift, or shows its result when today's key is already stored. For a
    // new game it seeds with DailyDrift.todaySeed and clears every replay and challenge field, so
    // no challenger carries over into the daily run.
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
                // A stored player count of 0 or -1 means the server count never arrived, so the
                // stored score is submitted again through onScore. Example: lastPlayers -1
                // resubmits, while lastPlayers 350 does not.
                if (lastPlayers <= 0) {
                    onScore(lastScore)
                }
                return@dispatch
            }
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

    // Does nothing when no replay is selected. On a successful decode the replay stays in
    // decodedReplay, which the PERSONAL_BEST screen's watch button later plays, and its stats are
    // computed against the dictionary; a failure only shows a toast.
    fun openPersonalBest() {
        selectedReplay?.let { replay ->
        when (val result = DriftWordReplayProtocol.decodeReplay(replay.encodedData, dictionary.fingerprint)) {
            is DriftWordReplayProtocol.DecodeResult.Success -> {
                val pbReplay = result.replay
                decodedReplay = pbReplay
                personalBestStats = DriftWordReplayProtocol.getReplayStats(pbReplay, dictionary)
                launchMode = DriftWordLaunchMode.PERSONAL_BEST
            }
            is DriftWordReplayProtocol.DecodeResult.Failure -> {
                android.widget.Toast.makeText(context, "PB Error: ${result.error}", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
        }
    }

    // Date and score are stored before onScore runs, so a later dailyDrift on the same day finds
    // them and opens the results instead of a new game.
    fun saveDailyScores(score: Int) {
        DriftWordSettings.setDailyDriftLastScore(context, score)
        DriftWordSettings.setDailyDriftLastDate(context, DailyDrift.todayKey())
        onScore(score)
        launchMode = DriftWordLaunchMode.DAILY_DRIFT_RESULTS
    }

    when (currentMode) {
        // Score and date are read from settings at each recomposition. onRetry submits the stored
        // score again instead of starting a game.
        DriftWordLaunchMode.DAILY_DRIFT_RESULTS -> {
            DailyDriftResultsScreen(
                score = DriftWordSettings.getDailyDriftLastScore(context),
                players = dailyPlayers,
                percentile = dailyPercentile,
                dateKey = DriftWordSettings.getDailyDriftLastDate(context),
                flagCode = identity.flagCode,
                onBack = { launchMode = DriftWordLaunchMode.MENU },
                onRetry = { onScore(DriftWordSettings.getDailyDriftLastScore(context)) },
            )
        }

        DriftWordLaunchMode.DAILY_DRIFT -> {
            // sessionKey is remembered with seed as its key, so it returns to 0 for each new seed.
            // onRetry bumps it, and key(seed, sessionKey) then recreates the game, restarting the
            // same seeded run.
            var sessionKey by remember(seed) { mutableIntStateOf(0) }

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
                    onUpdateIdentity = { n, f -> identity = identity.copy(displayName = n, flagCode = f) },
                    onAttemptFinished = { gameAttemptCount++ },
                    onScoreAvailable = ::saveDailyScores,
                    onRound = { _, _ -> },
                    dailyLeaderboard = DailyLeaderboardInfo(alreadyScored = false, pb = DriftWordSettings.getDailyDriftLastScore(context), percentile = dailyPercentile, players = dailyPlayers),
                )
            }
        }

        DriftWordLaunchMode.CHALLENGES -> {
            // The list is loaded from the store when this branch enters composition. Remembered
            // state in a when branch is dropped once the branch leaves, so returning to CHALLENGES
            // reloads it. onDelete reloads after each deletion, and a duel that fails to decode in
            // onWatchDuel returns without a toast.
            var challenges by remember { mutableStateOf(ChallengeStore.loadAllChallenges(context)) }
            ChallengesScreen(
                challenges = challenges,
                replays = savedReplays,
                playerName = identity.displayName,
                playerFlagCode = identity.flagCode,
                playerUid = identity.playerId,
                onRandomOpponent = {},
                onBack = { launchMode = DriftWordLaunchMode.MENU },
                onPlayChallenge = {},
                onReplyChallenge = {},
                onShareDuel = { _, _ -> },
                onDelete = { challenge ->
                    ChallengeStore.deleteChallenge(context, challenge.id)
                    challenges = ChallengeStore.loadAllChallenges(context)
                },
                onWatchDuel = { challenge, _ ->
                    val decoded = DriftWordReplayProtocol.decodeReplay(challenge.encodedData, dictionary.fingerprint)
                    val replay = (decoded as? DriftWordReplayProtocol.DecodeResult.Success)?.replay ?: return@ChallengesScreen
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
            // Nothing is drawn in this mode while personalBestStats is null.
            personalBestStats?.let { stats ->
            PersonalBestScreen(
                stats = stats,
                playerName = identity.displayName,
                flagCode = identity.flagCode,
                onBack = { launchMode = DriftWordLaunchMode.MENU },
                // openPersonalBest left the decoded best in decodedReplay; it plays with no
                // challenger.
                onWatch = {
                    challengerReplay = null
                    challengeData = null
                    launchMode = DriftWordLaunchMode.REPLAY
                },
                onShare = { launchMode = DriftWordLaunchMode.MENU }
            )
            }
        }

        DriftWordLaunchMode.REPLAY -> {
            // Replays are read-only and have no explicit seed, and both onBack and onMenu also
            // reset replayHidden. onReport goes to MENU while showing the report dialog; that
            // dialog is composed after the when, so it appears over the menu.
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

        DriftWordLaunchMode.PLAY,
        -> {
            // A new challengeData or sessionCount recreates the game screen, so onDondChallenge
            // restarts the game by bumping sessionCount. onSendChallenge defers sendChallenge
            // through dispatch and passes challengePacket as the parent packet.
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
                    onUpdateIdentity = { n, f -> identity = identity.copy(displayName = n, flagCode = f) },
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

        // The three modes share the menu. The debug controls stay hidden and onDebug does nothing,
        // so DEBUG shows the same menu as MENU.
        DriftWordLaunchMode.STARTUP,
        DriftWordLaunchMode.DEBUG,
        DriftWordLaunchMode.MENU -> {
            // The menu's mode buttons; records open the saved replays below.
            ModeSelectScreen(
                selectedDebugProfile = DebugRunProfile.STRESS,
                onDebugProfileSelected = {},
                showDebugControls = false,
                onPlay = ::playAgain,
                onDebug = {},
                onNavigateToRecords = { launchMode = DriftWordLaunchMode.RECORDS },
                onLoadChallenge = ::openChallenges,
            )
        }

        DriftWordLaunchMode.RECORDS -> {
            // The personal best is loaded from the store at each recomposition, while the replay
            // list comes from the remembered savedReplays. onClear only opens the reset dialog.
            RecordedRunsScreen(
                personalBest = ReplayStore.loadPersonalBest(context),
                replays = savedReplays,
                playerName = identity.displayName,
                flagCode = identity.flagCode,
                onBack = { launchMode = DriftWordLaunchMode.MENU },
                onClear = { showDondDialog = true },
                onWatch = { replay ->
                    challengePacket = null
                    when (val result = DriftWordReplayProtocol.decodeReplay(replay.encodedData, dictionary.fingerprint)) {
                        is DriftWordReplayProtocol.DecodeResult.Success -> {
                            // The challenger fields are cleared before the check below, so a
                            // replay without challenger data never shows a challenger from an
                            // earlier replay; challengePacket was already cleared, even when this
                            // decode fails.
                            decodedReplay = result.replay
                            challengerReplay = null
                            challengeData = null
                            // Any replay other than the selected one brings its stored challenger along.
                            if (replay.id != selectedReplay?.id) {
                                // Example: a watched replay whose challenger data decodes takes
                                // the challenger's name, score and packet as ChallengeData. If
                                // that data fails to decode, challengePacket still holds it while
                                // challengerReplay and challengeData stay null.
                                val challengerData = replay.challengerData
                                if (challengerData != null) {
                                    challengePacket = challengerData
                                    val challengerResult = DriftWordReplayProtocol.decodeReplay(challengerData, dictionary.fingerprint)
                                    if (challengerResult is DriftWordReplayProtocol.DecodeResult.Success) {
                                        challengerReplay = challengerResult.replay
                                        // The display name falls back to "Challenger" when blank,
                                        // but ChallengeData keeps the raw, possibly blank, name.
                                        // This replay's own encoded data serves as the response.
                                        challengerName = challengerResult.replay.playerName.ifBlank { "Challenger" }
                                        challengeData = ChallengeData(
                                            challengerName = challengerResult.replay.playerName,
                                            targetScore = challengerResult.replay.score,
                                            challengeId = challengerData,
                                            responsePacket = replay.encodedData,
                                        )
                                    }
                                }
                            }
                            // The REPLAY branch does not read sessionCount; its value matters
                            // again the next time PLAY or DAILY_DRIFT composes.
                            sessionCount++
                            launchMode = DriftWordLaunchMode.REPLAY
                        }
                        is DriftWordReplayProtocol.DecodeResult.Failure -> {
                            Toast.makeText(context, "Replay Error: ${result.error}", Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                onInspect = { replay ->
                    when (val result = DriftWordReplayProtocol.decodeReplay(replay.encodedData, dictionary.fingerprint)) {
                        is DriftWordReplayProtocol.DecodeResult.Success -> {
                            // The report goes into inspectionReportText without a mode change; the
                            // game screens receive it and clear it through
                            // onConsumeInspectionReport.
                            inspectionReportText = DriftWordReplayProtocol.generateInspectionReport(result.replay, dictionary)
                        }
                        is DriftWordReplayProtocol.DecodeResult.Failure -> {
                            android.widget.Toast.makeText(context, "Inspection Error: ${result.error}", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                onShare = { replay ->
                    dispatch { sendChallenge(replay.score, replay.encodedData, replay.challengerData) }
                },
                onDelete = { replay ->
                    scope.launch {
                        // savedReplays drops the replay at once, and the store removes it from
                        // the history, the duels and the personal best. Deleting an id that is
                        // absent leaves the list unchanged but still rewrites the files.
                        savedReplays = savedReplays.filter { other -> other.id != replay.id }
                        ReplayStore.deleteReplay(context, replay.id)
                        // Only deleting the selected replay clears the selection and
                        // personalBestStats.
                        if (selectedReplay?.id == replay.id) {
                            selectedReplay = null
                            personalBestStats = null
                        }
                    }
                },
            )
        }
    }

    // Confirming only closes the dialog and sets isDond, which later daily and normal games
    // receive; dismissing only closes it.
    if (showDondDialog) {
        ResetScoresDialog(onConfirm = { showDondDialog = false; isDond = true }, onDismiss = { showDondDialog = false })
    }

    if (showReportDialog) {
        // Dismissing only closes the dialog. OK also sets MENU, which onReport has already chosen
        // when the dialog was opened from a replay.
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
                    // The report sits in a white, clipped column capped at 200 dp, and it scrolls
                    // when the text is longer.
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

/**
 * copy keeps the player id and replaces only the name and flag; nothing is persisted here.
 */
private fun updatePlayerIdentity(state: MutableState<PlayerIdentity>, name: String, flagCode: String) {
    state.value = state.value.copy(displayName = name, flagCode = flagCode)
}

/**
 * The action is wrapped in a new lambda and runs only when defer invokes it, so any delay or
 * choice of thread belongs to defer.
 */
private fun deferAction(defer: (() -> Unit) -> Unit, action: () -> Unit) {
    defer { action() }
}

private fun goToMenu(state: MutableState<DriftWordLaunchMode>) {
    state.value = DriftWordLaunchMode.MENU
}

/**
 * The challenge is bound now, so onChallenge sees that same Challenge value whenever defer runs
 * the block.
 */
private fun deferChallenge(defer: (() -> Unit) -> Unit, onChallenge: (Challenge) -> Unit, challenge: Challenge) {
    defer { onChallenge(challenge) }
}

// Decodes the challenge (and its parent replay, if any) and switches to replay mode.
private fun openChallenge(
    dictionary: Dictionary,
    activity: Context,
    parentEncodedData: MutableState<String?>,
    showSelectionDialog: MutableState<Boolean>,
    showReplayPanel: MutableState<Boolean>,
    decodedReplay: MutableState<DriftWordReplayProtocol.DecodedReplay?>,
    selectedReplay: MutableState<DriftWordReplayProtocol.DecodedReplay?>,
    challengerName: MutableState<String>,
    challengeData: MutableState<ChallengeData?>,
    replayCount: MutableState<Int>,
    launchMode: MutableState<DriftWordLaunchMode>,
    challenge: Challenge,
    challengerReplay: SavedReplay?
) {

    // These three are reset before anything is decoded, so after a failed decode the parent packet
    // stays null and both dialogs stay closed.
    parentEncodedData.value = null
    showSelectionDialog.value = false
    showReplayPanel.value = false

    // The parent is the challenge's own parent packet, or else the encoded data of the given saved
    // replay. With neither, the challenge plays as a plain replay in the else branch below.
    val resolvedParentEncodedData =
        challenge.parentEncodedData ?: challengerReplay?.encodedData
    val childEncodedData = challenge.encodedData

    if (resolvedParentEncodedData != null) {
        val parentResult = DriftWordReplayProtocol.decodeReplay(
            encoded = resolvedParentEncodedData,
            expectedFingerprint = dictionary.fingerprint
        )
        // The child is decoded only after the parent succeeds, and state is written only when both
        // succeed. Each failure shows its own decode error and leaves decodedReplay and the other
        // targets unchanged.
        if (parentResult is DriftWordReplayProtocol.DecodeResult.Success) {
            val childResult = DriftWordReplayProtocol.decodeReplay(
                encoded = childEncodedData,
                expectedFingerprint = dictionary.fingerprint
            )
            if (childResult is DriftWordReplayProtocol.DecodeResult.Success) {
                decodedReplay.value = childResult.replay
                selectedReplay.value = parentResult.replay
                parentEncodedData.value = resolvedParentEncodedData
                // The display name falls back to Challenger when blank, while ChallengeData keeps
                // the raw name; the parent is the challenge and the child is its response.
                challengerName.value =
                    parentResult.replay.playerName.ifBlank { "Challenger" }
                challengeData.value =
                    ChallengeData(
                        challengerName = parentResult.replay.playerName,
                        targetScore = parentResult.replay.score,
                        challengeId = resolvedParentEncodedData,
                        responsePacket = childEncodedData
                    )
                // replayCount goes up before the switch to REPLAY, on both the parent path and the
                // plain path.
                replayCount.value++
                launchMode.value = DriftWordLaunchMode.REPLAY
            } else if (childResult is DriftWordReplayProtocol.DecodeResult.Failure) {
                Toast.makeText(
                    activity,
                    "Replay Error: ${childResult.error}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            if (parentResult is DriftWordReplayProtocol.DecodeResult.Failure) {
                Toast.makeText(
                    activity,
                    "Replay Error: ${parentResult.error}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    } else {
        val decodeResult = DriftWordReplayProtocol.decodeReplay(
            encoded = childEncodedData,
            expectedFingerprint = dictionary.fingerprint
        )
        // A plain replay clears the parent replay and the challenge data but leaves challengerName
        // as it was.
        if (decodeResult is DriftWordReplayProtocol.DecodeResult.Success) {
            decodedReplay.value = decodeResult.replay
            selectedReplay.value = null
            challengeData.value = null
            replayCount.value++
            launchMode.value = DriftWordLaunchMode.REPLAY
        } else {
            if (decodeResult is DriftWordReplayProtocol.DecodeResult.Failure) {
                Toast.makeText(
                    activity,
                    "Replay Error: ${decodeResult.error}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}

/**
 * Passes the score, packet and challenger data in that order, which matches the sendChallenge
 * signature that DriftWordApp receives.
 */
private fun deferReplay(defer: (() -> Unit) -> Unit, onReplay: (Int, String, String?) -> Unit, replay: SavedReplay) {
    defer { onReplay(replay.score, replay.encodedData, replay.challengerData) }
}

// With a saved replay and no parent on the challenge, the replay becomes the parent.
private fun deferChallengeResult(
    defer: (() -> Unit) -> Unit,
    onResult: (score: Int, encodedData: String, parentEncodedData: String?) -> Unit,
    challenge: Challenge,
    replayToUse: SavedReplay?
) {
    // Example: a saved replay scored 500 and a challenge with no parent send 500, the replay's
    // packet and the challenge's packet as the parent. When a parent is present, or no replay is
    // given, the challenge's own score, packet and parent are sent.
    defer {
        if (replayToUse != null && challenge.parentEncodedData == null) {
            onResult(replayToUse.score, replayToUse.encodedData, challenge.encodedData)
        } else {
            onResult(challenge.score, challenge.encodedData, challenge.parentEncodedData)
        }
    }
}

// The block marks the challenge played off the main thread, then sets the data the game plays
// against: the sender's name and score, with the challenge's packet as its id.
private fun challengeLaunchBlock(
    context: Context,
    challenge: Challenge,
    challengeData: MutableState<ChallengeData?>
): suspend () -> Unit = {
    withContext(Dispatchers.IO) { ChallengeStore.markAsPlayed(context, challenge.id) }
    challengeData.value = ChallengeData(
        challengerName = challenge.senderName,
        targetScore = challenge.score,
        challengeId = challenge.encodedData,
    )
}

/**
 * The launch is fire-and-forget. The challenge data is set only after markAsPlayed has returned on
 * the IO dispatcher, so if that write throws, challengeData keeps its old value.
 */
private fun launchChallenge(
    scope: CoroutineScope,
    context: Context,
    challengeData: MutableState<ChallengeData?>,
    challenge: Challenge
) {
    scope.launch { challengeLaunchBlock(context, challenge, challengeData).invoke() }
}

private fun goToMenuFromReplay(state: MutableState<DriftWordLaunchMode>) {
    state.value = DriftWordLaunchMode.MENU
}

/**
 * Plays the pending saved replay with no challenger: every challenge-related state is cleared and
 * replayCount is bumped before REPLAY. A null pending replay does nothing, a failed decode only
 * shows a toast, and pendingReplay itself is never cleared here.
 */
private fun replayPendingChallenge(
    pendingReplay: MutableState<SavedReplay?>,
    dictionary: Dictionary,
    context: Context,
    decodedReplay: MutableState<DriftWordReplayProtocol.DecodedReplay?>,
    selectedReplay: MutableState<DriftWordReplayProtocol.DecodedReplay?>,
    challengeData: MutableState<ChallengeData?>,
    parentEncodedData: MutableState<String?>,
    replayCount: MutableState<Int>,
    launchMode: MutableState<DriftWordLaunchMode>
) {
    val pending = pendingReplay.value
    if (pending != null) {
        val decodeResult = DriftWordReplayProtocol.decodeReplay(
            encoded = pending.encodedData,
            expectedFingerprint = dictionary.fingerprint
        )
        if (decodeResult is DriftWordReplayProtocol.DecodeResult.Success) {
            decodedReplay.value = decodeResult.replay
            selectedReplay.value = null
            challengeData.value = null
            parentEncodedData.value = null
            replayCount.value++
            launchMode.value = DriftWordLaunchMode.REPLAY
        } else if (
            decodeResult is DriftWordReplayProtocol.DecodeResult.Failure
        ) {
            Toast.makeText(
                context,
                "Replay Error: ${decodeResult.error}",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}

/**
 * Forwards the pending replay's score, packet and challenger data. With nothing pending it does
 * nothing, and the pending value stays set either way.
 */
private fun playPendingReplay(
    pendingReplay: MutableState<SavedReplay?>,
    onReplay: (score: Int, encodedData: String, challengerData: String?) -> Unit
) {
    val pending = pendingReplay.value
    if (pending != null) {
        onReplay(
            pending.score,
            pending.encodedData,
            pending.challengerData
        )
    }
}

private fun dismissDialog(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * The click hides the dialog before onClick runs, so an onClick that opens the dialog again leaves
 * it open.
 */
@Composable
private fun ConfirmButton(onClick: () -> Unit, showDialog: MutableState<Boolean>) {
    TextButton(onClick = { dismissAndRun(onClick, showDialog) }) { Text("Confirm") }
}

private fun dismissAndRun(onClick: () -> Unit, showDialog: MutableState<Boolean>) {
    showDialog.value = false
    onClick()
}

/**
 * Only hides the dialog; no action runs.
 */
@Composable
private fun DismissButton(showDialog: MutableState<Boolean>) {
    TextButton(onClick = { hideDialog(showDialog) }) { Text("Dismiss") }
}

private fun hideDialog(showDialog: MutableState<Boolean>) {
    showDialog.value = false
}

private fun clearPendingCode(state: MutableState<String?>) {
    state.value = null
}

private fun hideChallengeDialog(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * The raw sender name is concatenated, so a blank name yields text that starts with a space.
 */
@Composable
private fun ChallengeSenderText(challenge: Challenge) {
    Text(challenge.senderName + " sent you a challenge")
}

@Composable
private fun ChallengeScoreText(challenge: Challenge) {
    Text("Score to beat: ${challenge.score}")
}

@Composable
private fun ChallengeButton(
    onChallenge: (Challenge) -> Unit,
    challenge: Challenge,
    defer: (() -> Unit) -> Unit,
    state: MutableState<Boolean>
) {
    TextButton(onClick = { acceptChallenge(defer, state, onChallenge, challenge) }) { Text("Play Challenge") }
}

/**
 * The dialog closes at once, while onChallenge runs only when defer invokes it, with the challenge
 * bound now.
 */
private fun acceptChallenge(
    defer: (() -> Unit) -> Unit,
    state: MutableState<Boolean>,
    onChallenge: (Challenge) -> Unit,
    challenge: Challenge
) {
    state.value = false
    defer { onChallenge(challenge) }
}

// State setters and click handlers used by DriftWordApp.

private fun driftWordAppLambda5(state: MutableState<DriftWordLaunchMode>, mode: DriftWordLaunchMode) {
    // driftWordAppLambda5 writes whatever launch mode it is given, with no check of the current
    // mode.
    state.value = mode
}

/**
 * driftWordAppLambda13, driftWordAppLambda16, driftWordAppLambda22 and driftWordAppLambda25 share
 * this body and differ only by caller: driftWordAppLambda311Lambda310, hideNewChallengeDialog, the
 * settings helpers and the name-entry helpers, respectively.
 */
private fun driftWordAppLambda13(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun driftWordAppLambda16(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun driftWordAppLambda9(state: MutableState<String>, value: String) {
    state.value = value
}

private fun driftWordAppLambda19(state: MutableState<Challenge>, challenge: Challenge) {
    state.value = challenge
}

private fun driftWordAppLambda22(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun driftWordAppLambda25(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The nullable pending action read here, and written by driftWordAppLambda28, is the one that
 * confirmNameEntry runs and dismissNameEntry drops.
 */
private fun driftWordAppLambda27(state: MutableState<(() -> Unit)?>): (() -> Unit)? = state.value

private fun driftWordAppLambda28(state: MutableState<(() -> Unit)?>, function: (() -> Unit)?) {
    state.value = function
}

/**
 * confirmNameEntry reads the identity through driftWordAppLambda30 and writes its copy back
 * through driftWordAppLambda31.
 */
private fun driftWordAppLambda30(state: MutableState<PlayerIdentity>): PlayerIdentity = state.value

private fun driftWordAppLambda31(state: MutableState<PlayerIdentity>, identity: PlayerIdentity) {
    state.value = identity
}

/**
 * driftWordAppLambda38 and driftWordAppLambda42 hold the sound and haptics flags for
 * setAndSaveSoundEnabled and setAndSaveHapticsEnabled. driftWordAppLambda313Lambda312 sets the
 * driftWordAppLambda45 state to true, and driftWordAppLambda321Lambda320 sets it to false.
 */
private fun driftWordAppLambda38(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun driftWordAppLambda42(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun driftWordAppLambda45(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun driftWordAppLambda48(state: MutableState<String>, value: String) {
    state.value = value
}

private fun driftWordAppLambda51(
    state: MutableState<DriftWordReplayProtocol.DecodedReplay>,
    replay: DriftWordReplayProtocol.DecodedReplay,
) {
    state.value = replay
}

private fun driftWordAppLambda55(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun driftWordAppLambda59(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun driftWordAppLambda63(state: MutableState<DebugRunProfile>, profile: DebugRunProfile) {
    state.value = profile
}

/**
 * Unlike most driftWordAppLambda setters, this one and the next two are public and can be called
 * from other files.
 */
fun driftWordAppLambda66(state: MutableState<List<SavedReplay>>, list: List<SavedReplay>) {
    state.value = list
}

fun driftWordAppLambda69(state: MutableState<List<SavedReplay>>, list: List<SavedReplay>) {
    state.value = list
}

fun driftWordAppLambda72(state: MutableState<SavedReplay>, replay: SavedReplay) {
    state.value = replay
}

private fun driftWordAppLambda75(
    state: MutableState<DriftWordReplayProtocol.DecodedReplay>,
    replay: DriftWordReplayProtocol.DecodedReplay,
) {
    state.value = replay
}

private fun driftWordAppLambda78(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun driftWordAppLambda81(state: MutableState<String>, value: String) {
    state.value = value
}

private fun driftWordAppLambda84(state: MutableState<ChallengeData>, data: ChallengeData) {
    state.value = data
}

private fun driftWordAppLambda87(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

private fun driftWordAppLambda94(state: MutableState<String>, value: String) {
    state.value = value
}

private fun driftWordAppLambda97(
    state: MutableState<DriftWordReplayProtocol.ReplayStats>,
    stats: DriftWordReplayProtocol.ReplayStats,
) {
    state.value = stats
}

fun driftWordAppLambda100(state: MutableState<List<Challenge>>, list: List<Challenge>) {
    state.value = list
}

private fun driftWordAppLambda103(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun driftWordAppLambda106(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun driftWordAppLambda109(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun driftWordAppLambda112(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun driftWordAppLambda115(
    state: MutableState<List<GlobalLeaderboardEntry>>,
    list: List<GlobalLeaderboardEntry>,
) {
    state.value = list
}

private fun driftWordAppLambda125(state: MutableIntState, value: Int) {
    state.intValue = value
}

fun driftWordAppLambda137(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The click lambda is remembered with no key, so it keeps the state object passed on first
 * composition. The label comes from DriftWordAppLabels.laterButtonLabel.
 */
@Composable
fun LaterButton(state: MutableState<Boolean>) {
    val function: () -> Unit = remember {
        { hideNewChallengeDialog(state) }
    }
    TextButton(
        onClick = function,
        content = DriftWordAppLabels.laterButtonLabel,
    )
}

fun hideNewChallengeDialog(state: MutableState<Boolean>) {
    driftWordAppLambda16(state, false)
}

fun closeSettings(state: MutableState<Boolean>) {
    driftWordAppLambda22(state, false)
}

/**
 * Settings closes before the name dialog opens, so the sheet gives way to the dialog in one step.
 */
fun switchSettingsToNameEntry(state: MutableState<Boolean>, nameDialogState: MutableState<Boolean>) {
    driftWordAppLambda22(state, false)
    driftWordAppLambda25(nameDialogState, true)
}

/**
 * The order matters. The in-memory identity changes first, keeping its player id, so the pending
 * action reads the new name. Persisting starts on a new thread and is not awaited. Then the dialog
 * closes, and the action runs once and is cleared. If the action throws, the clear below is
 * skipped and the action stays stored.
 */
fun confirmNameEntry(
    identityState: MutableState<PlayerIdentity>,
    context: Context,
    nameDialogState: MutableState<Boolean>,
    pendingActionState: MutableState<(() -> Unit)?>,
    name: String,
    flagCode: String,
) {
    driftWordAppLambda31(
        identityState,
        driftWordAppLambda30(identityState).copy(displayName = name, flagCode = flagCode),
    )
    // Persist the identity off the main thread
    Thread { persistPlayerIdentity(context, name, flagCode) }.start()
    driftWordAppLambda25(nameDialogState, false)
    val pendingAction = driftWordAppLambda27(pendingActionState)
    pendingAction?.invoke()
    driftWordAppLambda28(pendingActionState, null)
}

/**
 * Only the name and flag are passed to settings; no player id goes with them.
 */
fun persistPlayerIdentity(context: Context, name: String, flagCode: String) {
    DriftWordSettings.savePlayerIdentity(context, name, flagCode)
}

/**
 * Closes the name dialog and drops any pending action without running it, so an action that was
 * waiting for a name is lost.
 */
fun dismissNameEntry(state: MutableState<Boolean>, pendingActionState: MutableState<(() -> Unit)?>) {
    driftWordAppLambda25(state, false)
    driftWordAppLambda28(pendingActionState, null)
}

fun driftWordAppLambda311Lambda310(state: MutableState<Boolean>) {
    driftWordAppLambda13(state, false)
}

fun driftWordAppLambda313Lambda312(state: MutableState<Boolean>) {
    driftWordAppLambda45(state, true)
}

fun openSettings(state: MutableState<Boolean>) {
    driftWordAppLambda22(state, true)
}

/**
 * The UI state changes first, and then the setting is saved synchronously on the caller's thread.
 */
fun setAndSaveSoundEnabled(context: Context, state: MutableState<Boolean>, enabled: Boolean) {
    driftWordAppLambda38(state, enabled)
    DriftWordSettings.setSoundEnabled(context, enabled)
}

fun setAndSaveHapticsEnabled(context: Context, state: MutableState<Boolean>, enabled: Boolean) {
    driftWordAppLambda42(state, enabled)
    DriftWordSettings.setHapticsEnabled(context, enabled)
}

fun driftWordAppLambda321Lambda320(state: MutableState<Boolean>) {
    driftWordAppLambda45(state, false)
}

@Composable
fun driftWordAppLambda326(text: String, data: ChallengeData, function: () -> Unit) {
    DriftWordApp(text, data, function)
}

// Rethrows any throwable without a checked-exception declaration
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    // T is erased at runtime, so the cast cannot fail and the given throwable propagates
    // unchanged. The declared RuntimeException return is never produced, which lets a caller write
    // throw rethrow(e).
    @Suppress("UNCHECKED_CAST")
    throw thrown as T
}

/**
 * The dialog holds no state of its own: tapping outside it or pressing Cancel calls onDismiss, and
 * only the confirm button calls onConfirm. What a reset does is left to the caller.
 */
@Composable
internal fun ResetScoresDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Reset scores and delete saved replays?") },
        text = { Text("Reset saved results.") },
        confirmButton = {
            Button(onClick = onConfirm) {
                Text("Confirm reset")
            }
        },
        dismissButton = { OutlinedButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
