package com.example.driftword

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun updatePlayerIdentity(state: MutableState<PlayerIdentity>, name: String, flagCode: String) {
    // copy keeps every other field of the identity and replaces only name and flagCode.
    state.value = state.value.copy(name = name, flagCode = flagCode)
}

private fun deferAction(defer: (() -> Unit) -> Unit, action: () -> Unit) {
    defer { action() }
}

private fun goToMenu(state: MutableState<DriftWordLaunchMode>) {
    state.value = DriftWordLaunchMode.MENU
}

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

    // These three are reset before any decoding, so a failed decode still leaves the parent
    // cleared and both dialogs hidden.
    parentEncodedData.value = null
    showSelectionDialog.value = false
    showReplayPanel.value = false

    // The challenge's own parent takes precedence; the saved replay's data is used only when the
    // challenge has none.
    val resolvedParentEncodedData =
        challenge.parentEncodedData ?: challengerReplay?.encodedData
    val childEncodedData = challenge.encodedData

    if (resolvedParentEncodedData != null) {
        val parentResult = DriftWordReplayProtocol.decodeReplay(
            encodedData = resolvedParentEncodedData,
            expectedFingerprint = dictionary.fingerprint
        )
        // The child is decoded only after the parent succeeds. A result that is neither Success
        // nor Failure changes no state and shows no message.
        if (parentResult is DriftWordReplayProtocol.DecodeResult.Success) {
            val childResult = DriftWordReplayProtocol.decodeReplay(
                encodedData = childEncodedData,
                expectedFingerprint = dictionary.fingerprint
            )
            if (childResult is DriftWordReplayProtocol.DecodeResult.Success) {
                decodedReplay.value = childResult.replay
                selectedReplay.value = parentResult.replay
                parentEncodedData.value = resolvedParentEncodedData
                // The "Challenger" fallback applies only to the displayed name; ChallengeData
                // below keeps the raw, possibly blank, name.
                challengerName.value =
                    parentResult.replay.playerName.ifBlank { "Challenger" }
                challengeData.value =
                    ChallengeData(
                        name = parentResult.replay.playerName,
                        score = parentResult.replay.score,
                        parentEncodedData = resolvedParentEncodedData,
                        encodedData = childEncodedData
                    )
                // This count goes up on every successful open, so it changes even when the same
                // replay is opened again.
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
            encodedData = childEncodedData,
            expectedFingerprint = dictionary.fingerprint
        )
        if (decodeResult is DriftWordReplayProtocol.DecodeResult.Success) {
            decodedReplay.value = decodeResult.replay
            // With no parent, state left over from an earlier challenge is cleared so it cannot
            // carry into this replay.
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
    defer {
        // The score and encoded data come from the saved replay, and the challenge's encoded data
        // is passed in the parentEncodedData slot. If the challenge already has a parent, the
        // saved replay is ignored.
        if (replayToUse != null && challenge.parentEncodedData == null) {
            onResult(replayToUse.score, replayToUse.encodedData, challenge.encodedData)
        } else {
            onResult(challenge.score, challenge.encodedData, challenge.parentEncodedData)
        }
    }
}

private fun launchChallenge(
    scope: CoroutineScope,
    context: Context,
    challengeData: MutableState<ChallengeData?>,
    challenge: Challenge
) {
    // challengeLaunchBlock builds the work, and it is invoked inside the coroutine, so it runs on
    // the scope rather than in this call.
    scope.launch { challengeLaunchBlock(context, challenge, challengeData).invoke() }
}

private fun goToMenuFromReplay(state: MutableState<DriftWordLaunchMode>) {
    state.value = DriftWordLaunchMode.MENU
}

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
    // If nothing is pending, this does nothing: mode, count and dialogs are left as they are.
    if (pending != null) {
        val decodeResult = DriftWordReplayProtocol.decodeReplay(
            encodedData = pending.encodedData,
            expectedFingerprint = dictionary.fingerprint
        )
        if (decodeResult is DriftWordReplayProtocol.DecodeResult.Success) {
            decodedReplay.value = decodeResult.replay
            selectedReplay.value = null
            challengeData.value = null
            // Unlike a challenge with a parent, a pending replay opens with no parent data, so any
            // earlier value is dropped.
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

private fun playPendingReplay(
    pendingReplay: MutableState<SavedReplay?>,
    onReplay: (score: Int, encodedData: String, challengerData: String?) -> Unit
) {
    val pending = pendingReplay.value
    // Same null rule here: with no pending replay, onReplay is never called.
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

@Composable
private fun ConfirmButton(onClick: () -> Unit, showDialog: MutableState<Boolean>) {
    TextButton(onClick = { dismissAndRun(onClick, showDialog) }) { Text("Confirm") }
}

private fun dismissAndRun(onClick: () -> Unit, showDialog: MutableState<Boolean>) {
    // The dialog is hidden before onClick runs, so onClick can set it visible again without being
    // overridden.
    showDialog.value = false
    onClick()
}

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

private fun acceptChallenge(
    defer: (() -> Unit) -> Unit,
    state: MutableState<Boolean>,
    onChallenge: (Challenge) -> Unit,
    challenge: Challenge
) {
    // The dialog closes right away, but the challenge is handed to defer and runs whenever defer
    // chooses to call it.
    state.value = false
    defer { onChallenge(challenge) }
}
