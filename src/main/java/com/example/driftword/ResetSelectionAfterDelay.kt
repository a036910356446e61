/*
 * In watch mode, clears the primary selection 60 ms after the call, using two helpers that also
 * work on their own to empty the path holders or set a submission state.
 */
package com.example.driftword

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.delay

suspend fun resetSelectionAfterDelay(
    isWatchMode: Boolean,
    selectedPath: SnapshotStateList<HexCellModel>,
    savedSelectedPath: MutableState<List<HexCellModel>>,
    submissionState: MutableState<SubmissionState>
) {
    delay(60L)
    if (isWatchMode) {
        clearSelectionState(selectedPath, savedSelectedPath)
        applySubmissionState(submissionState, SubmissionState.NONE)
    }
}

/**
 * Both holders are emptied together, so neither the live list nor the saved copy keeps cells.
 */
fun clearSelectionState(
    selectedPath: SnapshotStateList<HexCellModel>,
    savedSelectedPath: MutableState<List<HexCellModel>>
) {
    selectedPath.clear()
    savedSelectedPath.value = emptyList()
}

fun applySubmissionState(submissionState: MutableState<SubmissionState>, state: SubmissionState) {
    submissionState.value = state
}
