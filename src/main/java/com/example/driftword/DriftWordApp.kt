/*
 * Holds all app-level DriftWord state in one composable and passes it, with setters and action
 * lambdas, to DriftWordAppContent, which draws the screens. Side effects run as keyed
 * LaunchedEffects: a boot load of storage and player identity, a repeating sync of random-opponent
 * results once a player id exists, leaderboard and rank fetches while on the menu, deep-link
 * intake that saves incoming challenges or duels, and list reloads when returning to menu-like
 * modes. Lambdas such as openChallenge, exitToMenu and onBack change several fields together, so
 * launchMode and the active replay fields stay in step. Most storage calls run on Dispatchers.IO,
 * and their results are assigned back on the composition's scope. A top-level helper builds share
 * text and a link for a challenge or a duel replay and opens the system share chooser.
 */
package com.example.driftword

import android.util.Base64
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState

@Composable
fun DriftWordApp(
    initialDeepLinkChallenge: String? = null,
    initialChallengeData: ChallengeData? = null,
    onDeepLinkHandled: () -> Unit = {}
) {
    // Core Game State
    var launchMode by rememberSaveable { mutableStateOf(DriftWordLaunchMode.MENU) }
    // Saveable fields survive configuration changes. Fields held with plain remember reset when
    // the composable is recreated, so dialogs and the active replay are not restored.
    var recordsTab by rememberSaveable { mutableStateOf(0) }
    var showSettings by rememberSaveable { mutableStateOf(false) }
    var showNewChallengeDialog by remember { mutableStateOf(false) }
    var challengeToDialog by remember { mutableStateOf<Challenge?>(null) }
    var showGlobalLeaderboard by remember { mutableStateOf(false) }
    var showNameEntryDialog by remember { mutableStateOf(false) }
    // Holds the action that runWithName deferred. It is handed to the content together with its
    // setter so that it can run once a name has been entered.
    var pendingNamedAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Starts with blank name and id. Until the boot effect replaces it, the sync loop and the rank
    // fetch both see a blank id and skip their work.
    var playerIdentity by remember { mutableStateOf(PlayerIdentity("", "", "US")) }
    var showShareDialog by remember { mutableStateOf(false) }

    val context = LocalContext.current
    // Sound and haptics start from stored values on first composition. After that,
    // rememberSaveable keeps whatever the UI sets, even across recreation.
    var soundEnabled by rememberSaveable { mutableStateOf(DriftWordAppStorage.loadSoundEnabled(context)) }
    var hapticsEnabled by rememberSaveable { mutableStateOf(DriftWordAppStorage.loadHapticsEnabled(context)) }
    var showDebugPanel by remember { mutableStateOf(false) }
    val boardAnimationState = rememberBoardRenderAnimationState(BoardAnimationConfig.STARTUP)
    var activeChallengerEncodedData by remember { mutableStateOf<String?>(null) }
    var activeChallengerReplay by remember { mutableStateOf<DriftWordReplayProtocol.DecodedReplay?>(null) }
    var musicVolume by rememberSaveable { mutableFloatStateOf(1f) }
    var effectsVolume by rememberSaveable { mutableFloatStateOf(1f) }
    var selectedReplayId by rememberSaveable { mutableStateOf<String?>(null) }
    // Read on every recomposition. effectiveMode uses it to keep the debug screen out of release
    // builds.
    val debugBuild = isDriftWordDebugBuild(context)

    var recordedReplays by remember { mutableStateOf<List<SavedReplay>>(emptyList()) }
    var recordedDuels by remember { mutableStateOf<List<SavedReplay>>(emptyList()) }
    var personalBest by remember { mutableStateOf<SavedReplay?>(null) }
    var activeReplay by remember { mutableStateOf<DriftWordReplayProtocol.DecodedReplay?>(null) }
    var activeRecordedReplay by remember { mutableStateOf<SavedReplay?>(null) }
    // Falls back to this label whenever a decoded challenger name is blank.
    var challengerNameLabel by remember { mutableStateOf("Challenger") }
    var activeChallengeData by remember { mutableStateOf<ChallengeData?>(null) }
    var activeChallenge by remember { mutableStateOf<Challenge?>(null) }
    // Incremented every time a replay is opened, so each opening hands the content a new value,
    // even when the same challenge is opened twice.
    var gameNonce by rememberSaveable { mutableStateOf(0) }
    var pendingShareText by remember { mutableStateOf<String?>(null) }
    var debugProgressMessage by remember { mutableStateOf<String?>(null) }
    var storedChallenges by remember { mutableStateOf<List<Challenge>>(emptyList()) }
    var challengeTargetRank by remember { mutableIntStateOf(0) }
    var challengeTargetScore by remember { mutableIntStateOf(0) }
    var globalWorldRecord by remember { mutableIntStateOf(0) }
    var globalWorldRank by remember { mutableIntStateOf(0) }
    var globalLeaderboardEntries by remember { mutableStateOf<List<GlobalLeaderboardEntry>>(emptyList()) }
    var globalLeaderboardLoading by remember { mutableStateOf(false) }
    var globalLeaderboardError by remember { mutableStateOf(false) }
    var leaderboardRefreshKey by rememberSaveable { mutableIntStateOf(0) }
    var randomMatchSearching by remember { mutableStateOf(false) }
    var showDuelResult by remember { mutableStateOf(false) }
    var showChallengeResult by remember { mutableStateOf(false) }
    var randomOpponentChallenge by remember { mutableStateOf<Challenge?>(null) }
    // Guard flag that stops a second sync from starting while one is still running.
    var randomResultSyncInProgress by remember { mutableStateOf(false) }

    val dictionary = rememberGameDictionary()
    val scope = rememberCoroutineScope()

    // The rank is always overwritten, but the world record only goes up. For example, with a
    // record of 1200, a pbScore of 1500 sets it to 1500, while a pbScore of 900 leaves 1200.
    val onRankLoaded = { result: GlobalRankResult ->
        globalWorldRank = result.rank
        if (result.pbScore > globalWorldRecord) globalWorldRecord = result.pbScore
    }

    // Taking a new target score also resets the target rank to 0, so a rank left over from an
    // earlier challenge is not shown next to the new score.
    val onChallengeRankLoaded: (Int) -> Unit = { score ->
        challengeTargetScore = score
        challengeTargetRank = 0
    }

    // Runs the action right away when the player has a name, otherwise asks for one first
    val runWithName: (() -> Unit) -> Unit = { action ->
        if (playerIdentity.displayName.isBlank()) {
            // The action is stored instead of being run. The name dialog opens, and the action is
            // kept until the content picks it up.
            pendingNamedAction = action
            showNameEntryDialog = true
        } else {
            action()
        }
    }

    // Clears more than the fallback branch of onBack does: it also drops the recorded replay, both
    // result flags and the random opponent. It then reloads stored challenges in the background,
    // so the menu shows any that changed during play.
    val exitToMenu: () -> Unit = {
        activeReplay = null
        activeChallengerReplay = null
        activeChallengerEncodedData = null
        activeRecordedReplay = null
        activeChallengeData = null
        showDuelResult = false
        showChallengeResult = false
        randomOpponentChallenge = null
        launchMode = DriftWordLaunchMode.MENU
        scope.launch {
            // The list is assigned after launchMode is already MENU, so the menu may first draw
            // the old list for a moment.
            storedChallenges = withContext(Dispatchers.IO) { DriftWordAppStorage.loadChallenges(context) }
        }
    }

    // Closes one layer per press, in a fixed priority order. For example, with settings and the
    // leaderboard both open, the first press closes settings and the second closes the
    // leaderboard. Only when no overlay is open does it clear the active replay fields and return
    // to the menu.
    val onBack: () -> Unit = {
        if (showSettings) {
            showSettings = false
        } else if (pendingShareText != null) {
            pendingShareText = null
        } else if (showNewChallengeDialog) {
            showNewChallengeDialog = false
        } else if (showGlobalLeaderboard) {
            showGlobalLeaderboard = false
        } else if (showNameEntryDialog) {
            showNameEntryDialog = false
        } else if (showShareDialog) {
            showShareDialog = false
        } else {
            activeReplay = null
            activeChallengerReplay = null
            activeChallengerEncodedData = null
            activeChallengeData = null
            launchMode = DriftWordLaunchMode.MENU
        }
    }

    // STARTUP counts as a menu mode here and in the menu-only effects below.
    val isMenuMode = launchMode == DriftWordLaunchMode.STARTUP || launchMode == DriftWordLaunchMode.MENU
    val hasOpenOverlay = showSettings || pendingShareText != null || showNewChallengeDialog ||
        showGlobalLeaderboard || showNameEntryDialog || showShareDialog
    // When the menu shows with nothing open, no handler is registered, so back falls through to
    // the activity's default handling, which usually leaves the app.
    if (!isMenuMode || hasOpenOverlay) {
        BackHandler(onBack = onBack)
    }

    // Only a successful decode against the current dictionary fingerprint opens the replay. A
    // failed decode changes no state, so the tap does nothing.
    val openChallenge: (Challenge) -> Unit = { challenge ->
        val decoded = DriftWordReplayProtocol.decodeReplay(challenge.encodedData, dictionary.fingerprint)
        if (decoded is DriftWordReplayProtocol.DecodeResult.Success) {
            activeReplay = decoded.replay
            activeChallengerEncodedData = challenge.encodedData
            challengerNameLabel = decoded.replay.playerName.ifBlank { "Challenger" }
            activeChallenge = challenge
            // Clears state from any earlier recorded replay, deep-link duel or result screen, so
            // the REPLAY screen shows only this challenge.
            activeRecordedReplay = null
            activeChallengeData = null
            showDuelResult = false
            showChallengeResult = false
            randomOpponentChallenge = null
            gameNonce++
            launchMode = DriftWordLaunchMode.REPLAY
        }
    }

    // Ignores taps while a search is running. The flag is cleared before the opponent opens, so a
    // second search can start as soon as this one finishes.
    val startRandomMatch: () -> Unit = {
        if (!randomMatchSearching) {
            randomMatchSearching = true
            scope.launch {
                val challenges = withContext(Dispatchers.IO) { DriftWordAppStorage.loadChallenges(context) }
                storedChallenges = challenges
                // Picks uniformly from the freshly loaded list. An empty list gives null, which
                // leaves the mode unchanged and sets randomOpponentChallenge to null.
                val opponent = challenges.randomOrNull()
                randomMatchSearching = false
                if (opponent != null) openChallenge(opponent)
                // Must come after openChallenge, because openChallenge resets
                // randomOpponentChallenge to null. Swapping the two lines would lose the opponent.
                randomOpponentChallenge = opponent
            }
        }
    }

    // The run is always saved first. The result goes back to the opponent only when the active
    // challenge is a random opponent's and its id equals the challengeId of this run.
    val onRunRecorded: (Int, String, String) -> Unit = { score, encodedReplay, challengeId ->
        DriftWordAppStorage.saveRun(context, dictionary, playerIdentity, score, encodedReplay, challengeId)
        // An answered random opponent's challenge sends the result back to that opponent, with a
        // reciprocal challenge unless it answered one.
        activeChallenge?.takeIf { it.isRandomOpponent && it.id == challengeId }?.let { challenge ->
            scope.launch {
                // The final two arguments are fresh state holders made for this call only. The
                // player identity is captured as it is at the moment the run is recorded.
                submitRandomResult(
                    challenge.encodedData, dictionary, context, !challenge.isRandomReciprocal, encodedReplay,
                    mutableStateOf(null), mutableStateOf(playerIdentity)
                )
            }
        }
    }

    suspend fun syncRandomOpponentResults() {
        // An overlapping call returns at once. The finally block clears the flag even when the
        // sync throws or the coroutine is cancelled, so later ticks can run again.
        if (randomResultSyncInProgress) return
        randomResultSyncInProgress = true
        try {
            storedChallenges = withContext(Dispatchers.IO) {
                DriftWordAppStorage.syncRandomOpponentResults(context, dictionary, playerIdentity.playerId)
            }
        } finally {
            randomResultSyncInProgress = false
        }
    }

    // One-time identity loader on boot
    LaunchedEffect(Unit) {
        // Storage is initialised before the identity is loaded, and every later effect that reads
        // storage depends on this first step.
        withContext(Dispatchers.IO) { DriftWordAppStorage.initialize(context) }
        val loaded = withContext(Dispatchers.IO) { GlobalRankApi.loadIdentity(context) }
        playerIdentity = loaded

        // A blank name, or the default "DRIFTER" in any letter case, counts as unnamed and
        // triggers the name prompt.
        if (loaded.displayName.isBlank() || loaded.displayName.equals("DRIFTER", ignoreCase = true)) {
            delay(2000)
            // After the 2-second wait, the prompt opens only if the player is still on the startup
            // or menu screen, so it never opens over a game that has already started.
            if (launchMode == DriftWordLaunchMode.STARTUP || launchMode == DriftWordLaunchMode.MENU) {
                showNameEntryDialog = true
            }
        }
    }

    // Keyed on the player id. When the id changes, the running loop is cancelled and a new one
    // starts. It syncs once right away and then every 15 seconds for as long as the composable
    // stays in composition.
    LaunchedEffect(playerIdentity.playerId) {
        if (playerIdentity.playerId.isBlank()) return@LaunchedEffect
        while (true) {
            syncRandomOpponentResults()
            delay(15000)
        }
    }

    // Runs on entering a menu mode and again whenever leaderboardRefreshKey changes, so raising
    // the key forces a fresh fetch.
    LaunchedEffect(launchMode, leaderboardRefreshKey) {
        if (launchMode != DriftWordLaunchMode.STARTUP && launchMode != DriftWordLaunchMode.MENU) return@LaunchedEffect

        // Fetch global leaderboard
        globalLeaderboardLoading = true
        globalLeaderboardError = false
        val lb = GlobalRankApi.loadLeaderboard(1)
        // A null result only sets the error flag. The entries and world record from the last
        // successful load stay as they were.
        if (lb != null) {
            globalWorldRecord = lb.worldRecord
            globalLeaderboardEntries = lb.entries
        } else {
            globalLeaderboardError = true
        }
        globalLeaderboardLoading = false
    }

    LaunchedEffect(launchMode, playerIdentity.playerId) {
        if (launchMode != DriftWordLaunchMode.STARTUP && launchMode != DriftWordLaunchMode.MENU) return@LaunchedEffect
        val pid = playerIdentity.playerId
        // With no id the rank is reset to 0. A failed fetch for a real id leaves the previous rank
        // in place.
        if (pid.isBlank()) {
            globalWorldRank = 0
            return@LaunchedEffect
        }
        val rank = GlobalRankApi.loadRank(pid, 1)
        if (rank != null) {
            globalWorldRank = rank.rank
        }
    }

    // Structured challenge data takes priority over the plain link string, and each path calls
    // onDeepLinkHandled on every exit. Both packets pass through extractPacket first, and only the
    // stripped forms are decoded, saved and compared.
    LaunchedEffect(initialDeepLinkChallenge, initialChallengeData) {
        if (initialChallengeData != null) {
            val strippedChallenge = DriftWordReplayProtocol.extractPacket(initialChallengeData.challengeId)
            val strippedResponse = initialChallengeData.responsePacket?.let { DriftWordReplayProtocol.extractPacket(it) }

            var resolvedChallengerName = initialChallengeData.challengerName
            var resolvedChallengerScore = initialChallengeData.targetScore

            var resolvedChallengerFlagCode = ""
            var resolvedChallengerPlayerId = ""

            // The response packet is decoded first when present. Its intent, or the mere presence
            // of a response, decides whether a duel opens.
            val packetToDecodeFirst = strippedResponse ?: strippedChallenge
            val firstDecode = DriftWordReplayProtocol.decodeReplay(packetToDecodeFirst, dictionary.fingerprint)
            // A response or spectator packet, or any attached response, opens the duel replay
            val isResponse = (firstDecode is DriftWordReplayProtocol.DecodeResult.Success &&
                (firstDecode.replay.intent == DriftWordReplayProtocol.ReplayIntent.RESPONSE ||
                    firstDecode.replay.intent == DriftWordReplayProtocol.ReplayIntent.SPECTATOR)) ||
                strippedResponse != null

            // The flag code starts blank here, so this decode runs for every data link. Fields
            // that came with the link are kept. Missing ones are filled from the challenge packet,
            // and the player id always comes from it.
            if (resolvedChallengerName.isBlank() || resolvedChallengerScore == 0 || resolvedChallengerFlagCode.isBlank()) {
                val decodedChallenge = DriftWordReplayProtocol.decodeReplay(strippedChallenge, dictionary.fingerprint)
                if (decodedChallenge is DriftWordReplayProtocol.DecodeResult.Success) {
                    if (resolvedChallengerName.isBlank()) resolvedChallengerName = decodedChallenge.replay.playerName
                    if (resolvedChallengerScore == 0) resolvedChallengerScore = decodedChallenge.replay.score
                    if (resolvedChallengerFlagCode.isBlank()) resolvedChallengerFlagCode = decodedChallenge.replay.flagCode
                    resolvedChallengerPlayerId = decodedChallenge.replay.playerId
                } else if (strippedResponse == null) {
                    // A lone challenge packet that does not decode is reported and not saved.
                    Toast.makeText(context, "Deep Link Error: ${(decodedChallenge as DriftWordReplayProtocol.DecodeResult.Failure).error}", Toast.LENGTH_LONG).show()
                    onDeepLinkHandled()
                    return@LaunchedEffect
                }
            }

            // Needs an actual response packet. A lone challenge packet whose intent is RESPONSE or
            // SPECTATOR still passes this check with false and falls through to be saved as an
            // incoming challenge.
            if (isResponse && strippedResponse != null) {
                // Reached with an undecodable challenge when a response is attached, because the
                // earlier failure branch skipped it. That case ends with the Duel Error toast
                // below.
                when (val challengerDecoded = DriftWordReplayProtocol.decodeReplay(strippedChallenge, dictionary.fingerprint)) {
                    is DriftWordReplayProtocol.DecodeResult.Success -> {
                        val responseDecoded = DriftWordReplayProtocol.decodeReplay(strippedResponse, dictionary.fingerprint)
                        if (responseDecoded is DriftWordReplayProtocol.DecodeResult.Success) {
                            withContext(Dispatchers.IO) {
                                // The duel is saved before the replay state changes, so it is
                                // already stored even if the screen never opens.
                                DriftWordAppStorage.saveDuel(context, responseDecoded, strippedResponse, strippedChallenge, challengerDecoded)
                            }
                            activeReplay = responseDecoded.replay
                            activeChallengerReplay = challengerDecoded.replay
                            activeChallengerEncodedData = strippedChallenge
                            challengerNameLabel = challengerDecoded.replay.playerName.ifBlank { "Challenger" }
                            // Carries the resolved name and score, and the stripped packets in
                            // place of the raw link values.
                            activeChallengeData = initialChallengeData.copy(
                                challengerName = resolvedChallengerName,
                                targetScore = resolvedChallengerScore,
                                challengeId = strippedChallenge,
                                responsePacket = strippedResponse
                            )
                            gameNonce++
                            launchMode = DriftWordLaunchMode.REPLAY
                            onDeepLinkHandled()
                            return@LaunchedEffect
                        }
                        if (responseDecoded is DriftWordReplayProtocol.DecodeResult.Failure) {
                            Toast.makeText(context, "Duel Error: ${responseDecoded.error}", Toast.LENGTH_LONG).show()
                        }
                        onDeepLinkHandled()
                        return@LaunchedEffect
                    }
                    is DriftWordReplayProtocol.DecodeResult.Failure -> {
                        Toast.makeText(context, "Duel Error: ${challengerDecoded.error}", Toast.LENGTH_LONG).show()
                        onDeepLinkHandled()
                        return@LaunchedEffect
                    }
                }
            }

            // URL-safe Base64 decode on the default dispatcher. Malformed input gives null instead
            // of throwing, which leaves challengeId null.
            val challengeBytes = withContext(Dispatchers.Default) {
                try {
                    Base64.decode(strippedChallenge, Base64.URL_SAFE)
                } catch (e: Exception) {
                    null
                }
            }

            val challengeId = challengeBytes?.let { DriftWordReplayProtocol.generateChallengeId(it) }

            withContext(Dispatchers.IO) {
                // Saved with the resolved fields, so a link that lacked name or score stores the
                // values taken from the packet.
                DriftWordAppStorage.saveIncomingChallenge(
                    context,
                    resolvedChallengerName,
                    resolvedChallengerFlagCode,
                    resolvedChallengerScore,
                    strippedChallenge,
                    resolvedChallengerPlayerId
                )
            }

            val loadedList = withContext(Dispatchers.IO) { DriftWordAppStorage.loadChallenges(context) }
            storedChallenges = loadedList

            // Looks up the saved entry by the id generated from the packet bytes. The dialog opens
            // only when some stored challenge matches.
            challengeToDialog = loadedList.find { it.id == challengeId }

            if (challengeToDialog != null) {
                showNewChallengeDialog = true
            } else {
                // Fall back to matching by the encoded packet
                challengeToDialog = loadedList.find { it.encodedData == strippedChallenge }
                showNewChallengeDialog = challengeToDialog != null
            }

            onDeepLinkHandled()
        } else if (initialDeepLinkChallenge != null) {
            // The single-packet path has no response handling. The packet must decode, or nothing
            // is saved.
            val stripped = DriftWordReplayProtocol.extractPacket(initialDeepLinkChallenge)
            var bytes: ByteArray? = null
            try {
                // A decode failure is swallowed and leaves bytes null. The lookup below then
                // relies on the encodedData fallback.
                bytes = Base64.decode(stripped, Base64.URL_SAFE)
            } catch (e: Exception) {
            }
            val incomingId = bytes?.let { DriftWordReplayProtocol.generateChallengeId(it) }

            when (val decoded = DriftWordReplayProtocol.decodeReplay(stripped, dictionary.fingerprint)) {
                is DriftWordReplayProtocol.DecodeResult.Success -> {
                    withContext(Dispatchers.IO) { DriftWordAppStorage.saveDeepLinkChallenge(context, decoded, stripped) }
                }
                is DriftWordReplayProtocol.DecodeResult.Failure -> {
                    Toast.makeText(context, "Deep Link Error: ${decoded.error}", Toast.LENGTH_LONG).show()
                    onDeepLinkHandled()
                    return@LaunchedEffect
                }
            }

            val loadedList = withContext(Dispatchers.IO) { DriftWordAppStorage.loadChallenges(context) }
            storedChallenges = loadedList
            // Matches by generated id first, then by the stripped packet. If neither matches, the
            // dialog stays closed.
            challengeToDialog = loadedList.find { it.id == incomingId }
                ?: loadedList.find { it.encodedData == stripped }
            showNewChallengeDialog = challengeToDialog != null

            onDeepLinkHandled()
        }
    }

    // Runs on each change into one of these four modes. All four lists are loaded before any is
    // assigned, so the screen receives them together.
    LaunchedEffect(launchMode) {
        if (launchMode == DriftWordLaunchMode.MENU || launchMode == DriftWordLaunchMode.RECORDS || launchMode == DriftWordLaunchMode.STARTUP || launchMode == DriftWordLaunchMode.CHALLENGES) {
            val hist = withContext(Dispatchers.IO) { DriftWordAppStorage.loadHistory(context) }
            val duels = withContext(Dispatchers.IO) { DriftWordAppStorage.loadDuels(context) }
            val pb = withContext(Dispatchers.IO) { DriftWordAppStorage.loadPersonalBest(context) }
            val challs = withContext(Dispatchers.IO) { DriftWordAppStorage.loadChallenges(context) }
            recordedReplays = hist
            recordedDuels = duels
            personalBest = pb
            storedChallenges = challs
        }
    }

    // The debug screen is only reachable in debug builds
    val effectiveMode = if (!debugBuild && launchMode == DriftWordLaunchMode.DEBUG) DriftWordLaunchMode.MENU else launchMode

    // Shared Theme Configuration
    val gameTheme = darkColorScheme(
        primary = DriftWordColors.GoldBase,
        secondary = DriftWordColors.HexFill,
        background = DriftWordColors.Background,
        surface = DriftWordColors.Background
    )

    MaterialTheme(colorScheme = gameTheme) {
        DriftWordAppContent(
            launchMode = effectiveMode,
            onLaunchModeChange = { launchMode = it },
            gameNonce = gameNonce,
            onGameNonceChange = { gameNonce = it },
            context = context,
            dictionary = dictionary,
            scope = scope,
            debugBuild = debugBuild,
            isMenuMode = isMenuMode,
            boardAnimationState = boardAnimationState,
            playerIdentity = playerIdentity,
            onPlayerIdentityChange = { playerIdentity = it },
            leaderboardRefreshKey = leaderboardRefreshKey,
            onLeaderboardRefreshKeyChange = { leaderboardRefreshKey = it },
            recordsTab = recordsTab,
            onRecordsTabChange = { recordsTab = it },
            showSettings = showSettings,
            onShowSettingsChange = { showSettings = it },
            soundEnabled = soundEnabled,
            onSoundEnabledChange = { soundEnabled = it },
            hapticsEnabled = hapticsEnabled,
            onHapticsEnabledChange = { hapticsEnabled = it },
            musicVolume = musicVolume,
            onMusicVolumeChange = { musicVolume = it },
            effectsVolume = effectsVolume,
            onEffectsVolumeChange = { effectsVolume = it },
            selectedReplayId = selectedReplayId,
            onSelectedReplayIdChange = { selectedReplayId = it },
            activeReplay = activeReplay,
            activeChallengerReplay = activeChallengerReplay,
            activeChallengerEncodedData = activeChallengerEncodedData,
            activeChallengeData = activeChallengeData,
            activeRecordedReplay = activeRecordedReplay,
            onActiveRecordedReplayChange = { activeRecordedReplay = it },
            activeChallenge = activeChallenge,
            onActiveChallengeChange = { activeChallenge = it },
            challengerNameLabel = challengerNameLabel,
            challengeTargetRank = challengeTargetRank,
            challengeTargetScore = challengeTargetScore,
            personalBest = personalBest,
            recordedReplays = recordedReplays,
            recordedDuels = recordedDuels,
            storedChallenges = storedChallenges,
            onStoredChallengesChange = { storedChallenges = it },
            globalWorldRecord = globalWorldRecord,
            globalWorldRank = globalWorldRank,
            globalLeaderboardEntries = globalLeaderboardEntries,
            globalLeaderboardLoading = globalLeaderboardLoading,
            globalLeaderboardError = globalLeaderboardError,
            debugProgressMessage = debugProgressMessage,
            onDebugProgressMessageChange = { debugProgressMessage = it },
            pendingShareText = pendingShareText,
            onPendingShareTextChange = { pendingShareText = it },
            showShareDialog = showShareDialog,
            onShowShareDialogChange = { showShareDialog = it },
            showNewChallengeDialog = showNewChallengeDialog,
            onShowNewChallengeDialogChange = { showNewChallengeDialog = it },
            challengeToDialog = challengeToDialog,
            onChallengeToDialogChange = { challengeToDialog = it },
            showGlobalLeaderboard = showGlobalLeaderboard,
            onShowGlobalLeaderboardChange = { showGlobalLeaderboard = it },
            showNameEntryDialog = showNameEntryDialog,
            onShowNameEntryDialogChange = { showNameEntryDialog = it },
            pendingNamedAction = pendingNamedAction,
            onPendingNamedActionChange = { pendingNamedAction = it },
            showDebugPanel = showDebugPanel,
            onShowDebugPanelChange = { showDebugPanel = it },
            showDuelResult = showDuelResult,
            onShowDuelResultChange = { showDuelResult = it },
            showChallengeResult = showChallengeResult,
            onShowChallengeResultChange = { showChallengeResult = it },
            randomOpponentChallenge = randomOpponentChallenge,
            onRandomOpponentChallengeChange = { randomOpponentChallenge = it },
            randomMatchSearching = randomMatchSearching,
            onRankLoaded = onRankLoaded,
            onChallengeRankLoaded = onChallengeRankLoaded,
            runWithName = runWithName,
            exitToMenu = exitToMenu,
            onBack = onBack,
            openChallenge = openChallenge,
            startRandomMatch = startRandomMatch,
            onRunRecorded = onRunRecorded
        )
    }
}

// Shares a challenge link, or a duel replay link when the challenger's packet is given.
fun shareDuelOrChallenge(
    dictionary: Dictionary,
    context: Context,
    playerIdentity: MutableState<PlayerIdentity>,
    index: Int,
    packet: String,
    challengerPacket: String?
) {
    val displayName = playerIdentity.value.displayName
    val senderName = if (displayName.isBlank()) "DRIFTER" else displayName
    var shareLink = "https://share.example/DW?c=" + packet
    // With a challenger packet, the c parameter carries the challenger's packet and r carries this
    // packet. Without one, c carries this packet alone.
    if (challengerPacket != null) {
        shareLink = "https://share.example/DW?c=" + challengerPacket + "&r=" + packet
    }
    val shareText: String
    if (challengerPacket != null) {
        // This packet is decoded as the responder and challengerPacket as the challenger, against
        // the same dictionary fingerprint. The result only supplies display names, so a failed
        // decode does not stop the share.
        val responderResult = DriftWordReplayProtocol.decodeReplay(packet, dictionary.fingerprint)
        val challengerResult = DriftWordReplayProtocol.decodeReplay(challengerPacket, dictionary.fingerprint)
        val challengerSuccess = challengerResult as? DriftWordReplayProtocol.DecodeResult.Success
        var challengerName = "Challenger"
        if (challengerSuccess != null) {
            val replay = challengerSuccess.replay
            if (replay != null) {
                val playerName = replay.playerName
                if (playerName != null && !playerName.isBlank()) {
                    challengerName = playerName
                }
            }
        }
        val responderSuccess = responderResult as? DriftWordReplayProtocol.DecodeResult.Success
        var responderName = "Responder"
        if (responderSuccess != null) {
            val replay = responderSuccess.replay
            if (replay != null) {
                val playerName = replay.playerName
                if (playerName != null && !playerName.isBlank()) {
                    responderName = playerName
                }
            }
        }
        // For example, with a blank display name and both decodes failing, this gives "DRIFTER
        // sent a replay of Challenger vs Responder's DriftWord match!", a blank line, and then the
        // link.
        shareText = senderName + " sent a replay of " + challengerName + " vs " + responderName + "'s DriftWord match!\n\n" + shareLink
    } else {
        shareText = senderName + " sent you a DriftWord challenge! Can you beat them?\n" + shareLink
    }
    // A plain-text ACTION_SEND wrapped in a chooser, so the user picks the app that receives the
    // message.
    val intent = Intent()
    intent.action = Intent.ACTION_SEND
    intent.putExtra(Intent.EXTRA_TEXT, shareText)
    intent.type = "text/plain"
    // The chooser's title follows the same test on challengerPacket as the link and message, so
    // all three always agree on duel versus challenge.
    context.startActivity(
        Intent.createChooser(
            intent,
            if (challengerPacket != null) "Share Duel Replay" else "Share Challenge"
        )
    )
}
