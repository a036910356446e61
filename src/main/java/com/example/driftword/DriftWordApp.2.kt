package com.example.driftword

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

// Shares a challenge link, or a duel replay link when the challenger's packet is given.
fun shareDuelOrChallenge(
    dictionary: Dictionary,
    context: Context,
    state: MutableState<PlayerIdentity>,
    index: Int,
    packet: String,
    s: String?
) {
    val displayName = state.value.displayName
    // A blank or whitespace-only display name is replaced, so the message never starts with an
    // empty sender.
    val s1 = if (displayName.isBlank()) "DRIFTER" else displayName
    var s2 = "https://share.example/DW?c=" + packet
    if (s != null) {
        // With a challenger packet, the link carries both sides: the challenger's packet in c and
        // this packet in r. Without one, only c is sent.
        s2 = "https://share.example/DW?c=" + s + "&r=" + packet
    }
    val s3: String
    if (s != null) {
        // This packet is decoded as the responder and s as the challenger, against the same
        // dictionary fingerprint. The result only supplies display names, so a failed decode does
        // not stop the share.
        val result = DriftWordReplayProtocol.decodeReplay(packet, dictionary.fingerprint)
        val result1 = DriftWordReplayProtocol.decodeReplay(s, dictionary.fingerprint)
        // Any non-Success result, a null replay, or a null or blank player name falls back to
        // "Challenger"; the responder side does the same with "Responder".
        val success1 = result1 as? DriftWordReplayProtocol.DecodeResult.Success
        var s4 = "Challenger"
        if (success1 != null) {
            val replay = success1.replay
            if (replay != null) {
                val playerName = replay.playerName
                if (playerName != null && !playerName.isBlank()) {
                    s4 = playerName
                }
            }
        }
        val success = result as? DriftWordReplayProtocol.DecodeResult.Success
        var s5 = "Responder"
        if (success != null) {
            val replay = success.replay
            if (replay != null) {
                val playerName = replay.playerName
                if (playerName != null && !playerName.isBlank()) {
                    s5 = playerName
                }
            }
        }
        // With a blank display name and neither side decodable, this reads "DRIFTER sent a replay
        // of Challenger vs Responder's DriftWord match!", then a blank line and the two-packet
        // link.
        s3 = s1 + " sent a replay of " + s4 + " vs " + s5 + "'s DriftWord match!\n\n" + s2
    } else {
        s3 = s1 + " sent you a DriftWord challenge! Can you beat them?\n" + s2
    }
    val intent = Intent()
    // These strings are the values of Intent.ACTION_SEND and Intent.EXTRA_TEXT.
    intent.action = "android.intent.action.SEND"
    intent.putExtra("android.intent.extra.TEXT", s3)
    intent.type = "text/plain"
    // The chooser's title follows the same test on s as the link and message, so all three always
    // agree on duel versus challenge.
    context.startActivity(
        Intent.createChooser(
            intent,
            if (s != null) "Share Duel Replay" else "Share Challenge"
        )
    )
}

@Composable
fun DriftWordAppBody(
    mode: DriftWordLaunchMode,
    identityState: MutableState<PlayerIdentity>,
    profileState: MutableState<*>,
    context: Context,
    onEvent: (Any?) -> Unit,
    dictionary: Dictionary,
    selectedIndex: MutableIntState,
    onTile: (Any?, Any?, Any?) -> Unit,
    scope: CoroutineScope,
    onReset: () -> Unit,
    onSubmit: (Any?) -> Unit,
    draftState: MutableState<*>,
    messageState: MutableState<*>,
    onClose: () -> Unit,
    onPacket: (Any?) -> Unit,
    isBusy: Boolean,
    isReplay: Boolean,
    onRestart: () -> Unit,
    animation: BoardRenderAnimationState,
    boardState: MutableState<*>,
    tilesState: MutableState<*>,
    onTileTap: (Any?) -> Unit,
    lettersState: MutableState<*>,
    scoreState: MutableState<*>,
    turnState: MutableState<*>,
    roundState: MutableIntState,
    streakState: MutableIntState,
    hintState: MutableState<*>,
    bannerState: MutableState<*>,
    errorState: MutableState<*>,
    dialogState: MutableState<*>,
    sheetState: MutableState<*>,
    rackState: MutableState<*>,
    flagState: MutableState<*>,
    timerState: MutableState<*>,
    countState: MutableIntState,
    indexState: MutableIntState,
    pendingState: MutableState<*>,
    focusState: MutableState<*>,
    resultState: MutableState<*>,
    shareState: MutableState<*>,
    copyState: MutableState<*>,
    linkState: MutableState<*>,
    packetState: MutableState<*>,
    progressState: MutableFloatState,
    alphaState: MutableFloatState,
    visibleState: MutableState<*>,
    enabledState: MutableState<*>,
    labelState: MutableState<*>,
    titleState: MutableState<*>,
    subtitleState: MutableState<*>,
    iconState: MutableState<*>,
    colorState: MutableState<*>,
    offsetState: MutableState<*>,
    scaleState: MutableState<*>,
    rotationState: MutableState<*>,
    extraState: MutableState<*>
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = DriftWordColors.background
    ) {
        // The BoxWithConstraints scope is passed on as the last argument, so the content can size
        // itself from the available maxWidth and maxHeight.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            DriftWordAppBoxContent(
                mode,
                identityState,
                profileState,
                context,
                onEvent,
                dictionary,
                selectedIndex,
                onTile,
                scope,
                onReset,
                onSubmit,
                draftState,
                messageState,
                onClose,
                onPacket,
                isBusy,
                isReplay,
                onRestart,
                animation,
                boardState,
                tilesState,
                onTileTap,
                lettersState,
                scoreState,
                turnState,
                roundState,
                streakState,
                hintState,
                bannerState,
                errorState,
                dialogState,
                sheetState,
                rackState,
                flagState,
                timerState,
                countState,
                indexState,
                pendingState,
                focusState,
                resultState,
                shareState,
                copyState,
                linkState,
                packetState,
                progressState,
                alphaState,
                visibleState,
                enabledState,
                labelState,
                titleState,
                subtitleState,
                iconState,
                colorState,
                offsetState,
                scaleState,
                rotationState,
                extraState,
                this
            )
        }
    }
}
