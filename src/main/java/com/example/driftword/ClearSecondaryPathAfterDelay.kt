/*
 * Waits 60 ms, then, if the watch-mode flag passed in at call time was set, empties the secondary
 * path and resets its submission state to NONE.
 */
package com.example.driftword

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.delay

suspend fun clearSecondaryPathAfterDelay(
    isWatchMode: Boolean,
    secondaryPath: SnapshotStateList<HexCellModel>,
    secondarySubmissionState: MutableState<SubmissionState>
) {
    delay(60L)
    if (isWatchMode) {
        secondaryPath.clear()
        secondarySubmissionState.value = SubmissionState.NONE
    }
}
