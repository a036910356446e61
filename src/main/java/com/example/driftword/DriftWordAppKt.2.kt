package com.example.driftword

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.launch

private fun emptyAction() = Unit

/**
 * Starts in STARTUP, which onBackPressed handles like MENU by ignoring back.
 */
private fun launchModeState(): MutableState<DriftWordLaunchMode> = mutableStateOf(DriftWordLaunchMode.STARTUP)
private fun readLaunchMode(state: MutableState<DriftWordLaunchMode>): DriftWordLaunchMode = state.value
private fun newTextState(): MutableState<String> = mutableStateOf("")
private fun readText(state: MutableState<String>): String = state.value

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

private fun readPendingAction(state: MutableState<() -> Unit>): () -> Unit = state.value
private fun readPlayerIdentity(state: MutableState<PlayerIdentity>): PlayerIdentity = state.value
private fun isSettingsOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setSettingsOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The initial value comes from persisted settings. setSoundOn only writes this state and does not
 * persist anything itself.
 */
private fun newSoundState(context: Context): MutableState<Boolean> {
    return mutableStateOf(DriftWordSettings.isSoundEnabled(context))
}

private fun isSoundOn(state: MutableState<Boolean>): Boolean = state.value
private fun setSoundOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The initial value comes from persisted settings. setHapticsOn only writes this state.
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
private fun readEncodedData(state: MutableState<String?>): String? = state.value

private fun readPendingReplay(state: MutableState<DriftWordReplayProtocol.DecodedReplay?>): DriftWordReplayProtocol.DecodedReplay? {
    return state.value
}

/**
 * Defaults: 60 seconds, with step 12.
 */
private fun newSecondsState(): MutableFloatState = mutableFloatStateOf(60f)
private fun readSeconds(state: MutableFloatState): Float = state.floatValue
private fun newStepState(): MutableFloatState = mutableFloatStateOf(12f)
private fun readStep(state: MutableFloatState): Float = state.floatValue
private fun newProfileState(): MutableState<DebugRunProfile> {
    // The debug profile defaults to STRESS.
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

private fun readSeed(state: MutableState<Long?>): Long? = state.value
private fun readChallengerName(state: MutableState<String?>): String? = state.value
private fun readChallengeData(state: MutableState<ChallengeData?>): ChallengeData? = state.value
private fun readWords(state: MutableState<List<String>?>): List<String>? = state.value
private fun newCounterState(): MutableState<Int> = mutableStateOf(0)
private fun readCounter(state: MutableState<Int>): Int = state.value
private fun setCounter(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun readPendingError(state: MutableState<String?>): String? = state.value

private fun readReplayStats(state: MutableState<DriftWordReplayProtocol.ReplayStats?>): DriftWordReplayProtocol.ReplayStats? {
    return state.value
}

private fun readChallengeList(state: MutableState<List<Challenge>>): List<Challenge> = state.value
private fun readPercentile(state: MutableIntState): Int = state.intValue
private fun readPlayerCount(state: MutableIntState): Int = state.intValue
private fun readWorldRecord(state: MutableIntState): Int = state.intValue
private fun readRank(state: MutableIntState): Int = state.intValue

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
private fun readStatusText(state: MutableState<String?>): String? = state.value
private fun isBusy(state: MutableState<Boolean>): Boolean = state.value
private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onRankResult(
    worldRecord: MutableIntState,
    rank: MutableIntState,
    result: GlobalRankResult,
) {
    setWorldRecord(worldRecord, result.worldRecord)
    setRank(rank, result.rank)
}

private fun onScoreSubmitted(
    playerCount: MutableIntState,
    percentile: MutableIntState,
    identity: MutableState<PlayerIdentity>,
    context: Context,
    newScore: Int?,
) {
    // Player count uses -1 for "no result", both here and when the callback gets null. It is 0
    // from the start of the request until the callback sets a value.
    if (newScore == null) {
        setPlayerCount(playerCount, -1)
    } else {
        setPercentile(percentile, 0)
        setPlayerCount(playerCount, 0)
        DailyDriftApi.submitScore(
            DailyDrift.todayKey(),
            newScore,
            readPlayerIdentity(identity).playerId,
            readPlayerIdentity(identity).flagCode
        ) { result ->
            if (result != null) {
                // The result is saved to settings before the in-memory state is updated, so both
                // hold the same values.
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

private fun onActionRequested(
    playerIdentity: MutableState<PlayerIdentity>,
    pendingAction: MutableState<() -> Unit>,
    showConfirmDialog: MutableState<Boolean>,
    action: () -> Unit,
) {
    // A name that is blank or equal to "DRIFTER" (any case) counts as unset. In that case the
    // action is parked in pendingAction and the confirm dialog opens instead of the action
    // running.
    if (!readPlayerIdentity(playerIdentity).displayName.isBlank() && 
        !readPlayerIdentity(playerIdentity).displayName.equals("DRIFTER", ignoreCase = true)) {
        action()
    } else {
        setPendingAction(pendingAction, action)
        setConfirmOpen(showConfirmDialog, true)
    }
}

private fun onExitGame(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    launchMode: MutableState<DriftWordLaunchMode>,
    encodedReplayData: MutableState<String?>,
    context: Context,
    isSubmitting: MutableState<Boolean>,
    loadedReplay: MutableState<DriftWordReplayProtocol.DecodedReplay?>,
    pendingReplay: MutableState<DriftWordReplayProtocol.DecodedReplay?>,
    replaySeed: MutableState<Long?>,
    challengeData: MutableState<ChallengeData?>,
    isRandomOpponent: MutableState<Boolean>,
    isRandomReciprocal: MutableState<Boolean>,
    randomOpponentStatus: MutableState<String?>,
) {
    // Only PLAY and DAILY_DRIFT runs with encoded data are passed to performExitGame. DEBUG and
    // REPLAY exits only reset state.
    if (readLaunchMode(launchMode) == DriftWordLaunchMode.PLAY || readLaunchMode(launchMode) == DriftWordLaunchMode.DAILY_DRIFT) {
        // The string is read into a local before encodedReplayData is cleared below, so the
        // launched coroutine still gets the replay after the state is reset.
        val encoded = readEncodedData(encodedReplayData)
        if (encoded != null) {
            // The launch does not suspend this function: the state resets and the switch to MENU
            // below run at once, without waiting for performExitGame.
            coroutineScope.launch {
                performExitGame(
                    encoded,
                    context,
                    isSubmitting,
                )
            }
        }
    }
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
    // Each back press closes only the topmost layer. Priority order: splash overlay, pending
    // error, menu, pause, confirm, settings, then the launch mode. Reordering these changes which
    // layer closes first.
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
        // Unlike onExitGame, this branch leaves replaySeed, the random-opponent flags and the
        // status text as they are.
        setLoadedReplay(loadedReplay, null)
        setPendingReplay(pendingReplay, null)
        setEncodedData(encodedReplayData, null)
        setChallengeData(challengeData, null)
        setLaunchMode(launchMode, DriftWordLaunchMode.MENU)
    } else if (readLaunchMode(launchMode) == DriftWordLaunchMode.STARTUP || readLaunchMode(launchMode) == DriftWordLaunchMode.MENU) {
        // On the main hub, back press does nothing
    } else {
        // Any mode not handled above returns to MENU.
        setLaunchMode(launchMode, DriftWordLaunchMode.MENU)
    }
}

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
    // Decoding checks the base dictionary fingerprint. On Failure, only a toast is shown and no
    // state is touched.
    when (val decodeResult = DriftWordReplayProtocol.decodeReplay(challenge.encodedData, baseDictionary.fingerprint)) {
        is DriftWordReplayProtocol.DecodeResult.Success -> {
            setLoadedReplay(loadedReplay, decodeResult.replay)
            setEncodedData(encodedReplayData, challenge.encodedData)
            // Display-name fallback: replay player name, then the challenge's sender name, then
            // "Challenger". Example: blank replay name with sender "Ana" gives "Ana".
            setChallengerName(challengerName, decodeResult.replay.playerName.ifBlank { challenge.senderName.ifBlank { "Challenger" } })
            setSeed(replaySeed, decodeResult.replay.initialSeed)
            // Words are reset so the run does not reuse a list left from an earlier game.
            setWords(words, null)
            setRandomOpponent(isRandomOpponent, challenge.isRandomOpponent)
            setRandomReciprocal(isRandomReciprocal, challenge.isRandomReciprocal)
            // The existing status text is kept only for a random opponent that is not reciprocal.
            // Every other challenge clears it.
            if (!challenge.isRandomOpponent || challenge.isRandomReciprocal) setStatusText(randomOpponentStatus, null)
            
            setChallengeData(challengeData, ChallengeData(
                senderName = decodeResult.replay.playerName.ifBlank { challenge.senderName },
                score = decodeResult.replay.score,
                encodedData = challenge.encodedData
            ))
            
            // The counter goes up on every successful challenge, so receiving the same challenge
            // twice still gives a new value.
            setCounter(counter, readCounter(counter) + 1)
            setLaunchMode(launchMode, DriftWordLaunchMode.PLAY)
        }
        is DriftWordReplayProtocol.DecodeResult.Failure -> {
            Toast.makeText(context, "Challenge Error: ${decodeResult.error}", Toast.LENGTH_SHORT).show()
        }
    }
}

private fun onRequestRandomOpponent(
    context: Context,
    baseDictionary: Dictionary,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    isSubmitting: MutableState<Boolean>,
    personalBest: MutableState<SavedReplay?>,
    playerIdentity: MutableState<PlayerIdentity>,
    onExitToMenu: () -> Unit,
    randomOpponentStatus: MutableState<String?>,
    isRandomReciprocal: MutableState<Boolean>,
) {
    // Ignores repeat requests while one is in flight. The checks then run in order (personal best,
    // identity, decode), and each failure shows one toast and stops.
    if (isSubmitting(isSubmitting)) return
    
    val pb = readPersonalBest(personalBest)
    if (pb == null) {
        Toast.makeText(context, "Set a high score first.", Toast.LENGTH_SHORT).show()
        return
    }
    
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
    val ghostData = DriftWordReplayProtocol.encodeReplay(
        initialSeed = decoded.initialSeed,
        dictionaryFingerprint = baseDictionary.fingerprint,
        events = decoded.events,
        playerName = readPlayerIdentity(playerIdentity).displayName.ifBlank { "DRIFTER" },
        playerId = readPlayerIdentity(playerIdentity).playerId,
        flagCode = readPlayerIdentity(playerIdentity).flagCode,
        score = decoded.score,
        replayIntent = DriftWordReplayProtocol.ReplayIntent.CHALLENGE
    )

    // The flag is set before the coroutine starts, so a second tap that arrives before it runs
    // returns early at the isSubmitting check. Clearing the flag is left to requestRandomOpponent,
    // which receives isSubmitting.
    setSubmitting(isSubmitting, true)
    coroutineScope.launch {
        requestRandomOpponent(
            ghostData = ghostData,
            identity = playerIdentity,
            context = context,
            baseDictionary = baseDictionary,
            onExitToMenu = onExitToMenu,
            randomOpponentStatus = randomOpponentStatus,
            isRandomReciprocal = isRandomReciprocal,
            isSubmitting = isSubmitting
        )
    }
}
