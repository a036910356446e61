package com.example.driftword

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// State setters and click handlers used by DriftWordApp.

private fun driftWordAppLambda5(state: MutableState<DriftWordLaunchMode>, mode: DriftWordLaunchMode) {
    state.value = mode
}

private fun driftWordAppLambda9(state: MutableState<String>, value: String) {
    state.value = value
}

private fun driftWordAppLambda19(state: MutableState<Challenge>, challenge: Challenge) {
    state.value = challenge
}

private fun driftWordAppLambda28(state: MutableState<(() -> Unit)?>, function: (() -> Unit)?) {
    state.value = function
}

private fun driftWordAppLambda31(state: MutableState<PlayerIdentity>, identity: PlayerIdentity) {
    state.value = identity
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

@Composable
fun driftWordAppLambda297(state: MutableState<Boolean>) {
    // remember keeps one onClick instance across recompositions. It has no keys, so it keeps the
    // state object passed in on first composition.
    val function: () -> Unit = remember {
        { driftWordAppLambda296(state) }
    }
    TextButton(
        onClick = function,
        content = ComposableSingletons.lambda62357840App_release,
    )
}

fun driftWordAppLambda296(state: MutableState<Boolean>) {
    driftWordAppLambda16(state, false)
}

fun driftWordAppLambda304Lambda303(state: MutableState<Boolean>) {
    driftWordAppLambda22(state, false)
}

/**
 * The first dialog is closed before the name dialog opens, so the two are never shown together.
 */
fun driftWordAppLambda302Lambda301(state: MutableState<Boolean>, nameDialogState: MutableState<Boolean>) {
    driftWordAppLambda22(state, false)
    driftWordAppLambda25(nameDialogState, true)
}

fun driftWordAppLambda307Lambda306(
    identityState: MutableState<PlayerIdentity>,
    context: Context,
    nameDialogState: MutableState<Boolean>,
    pendingActionState: MutableState<(() -> Unit)?>,
    name: String,
    flagCode: String,
) {
    // The in-memory identity is updated before the pending action runs, so that action already
    // sees the new name and flag. copy keeps every other field of the current identity.
    driftWordAppLambda31(
        identityState,
        driftWordAppLambda30(identityState).copy(name = name, flagCode = flagCode),
    )
    // Persist the identity off the main thread
    Thread { driftWordAppLambda307Lambda306Lambda305(context, name, flagCode) }.start()
    // The write on the background thread is not awaited, so closing the dialog and resuming the
    // pending action never wait on storage.
    driftWordAppLambda25(nameDialogState, false)
    val function = driftWordAppLambda27(pendingActionState)
    // The pending action is optional and runs at most once here. Clearing it afterwards keeps a
    // later confirmation from repeating it.
    function?.invoke()
    driftWordAppLambda28(pendingActionState, null)
}

fun driftWordAppLambda307Lambda306Lambda305(context: Context, name: String, flagCode: String) {
    DriftWordSettings.savePlayerIdentity(context, name, flagCode)
}

/**
 * Dismissing the name dialog drops the pending action without running it.
 */
fun driftWordAppLambda309Lambda308(state: MutableState<Boolean>, pendingActionState: MutableState<(() -> Unit)?>) {
    driftWordAppLambda25(state, false)
    driftWordAppLambda28(pendingActionState, null)
}

fun driftWordAppLambda311Lambda310(state: MutableState<Boolean>) {
    driftWordAppLambda13(state, false)
}

fun driftWordAppLambda313Lambda312(state: MutableState<Boolean>) {
    driftWordAppLambda45(state, true)
}

fun driftWordAppLambda315Lambda314(state: MutableState<Boolean>) {
    driftWordAppLambda22(state, true)
}

fun driftWordAppLambda317Lambda316(context: Context, state: MutableState<Boolean>, enabled: Boolean) {
    // The state is set before the setting is stored, so the toggle updates at once. Unlike the
    // identity, this write happens on the calling thread.
    driftWordAppLambda38(state, enabled)
    DriftWordSettings.setSoundEnabled(context, enabled)
}

fun driftWordAppLambda319Lambda318(context: Context, state: MutableState<Boolean>, enabled: Boolean) {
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
    // The cast is unchecked because T is erased, so it never fails and the original throwable
    // propagates unchanged, checked or not. The declared RuntimeException return is never
    // produced; it only lets callers write "throw rethrow(e)" so the compiler sees the branch end.
    @Suppress("UNCHECKED_CAST")
    throw thrown as T
}
