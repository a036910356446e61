package com.example.driftword

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Shows the dialog driven by this flag. */
internal fun MutableState<Boolean>.show() {
    value = true
}

internal fun MutableState<SavedReplay?>.select(replay: SavedReplay) {
    this.replay = replay
}

internal fun MutableState<SavedReplay?>.clear() {
    replay = null
}

internal fun MutableState<Boolean>.hide() {
    value = false
}

/**
 * These properties only rename value, so writing through them updates the state and recomposes its
 * readers like a direct write.
 */
private var MutableState<Boolean>.flag: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.checked: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<SavedReplay?>.replay: SavedReplay?
    get() = value
    set(v) { value = v }

@Composable
internal fun ReplayButton(
    selectedReplay: MutableState<SavedReplay?>,
    onReplaySelected: (SavedReplay) -> Unit
) {
    // The selection is read before it is cleared. Swapping the two calls would always pass null,
    // so the callback would never run. With nothing selected, a tap only clears.
    TextButton(
        onClick = {
            selectedReplay.replay?.let(onReplaySelected)
            selectedReplay.clear()
        }
    ) {
        Text("Replay")
    }
}

@Composable
internal fun ClearReplayButton(selectedReplay: MutableState<SavedReplay?>) {
    // Drops the selection without calling any replay callback.
    TextButton(onClick = { selectedReplay.clear() }) {
        Text("Clear")
    }
}

@Composable
internal fun DeleteHistoryContent(
    checked: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("This will remove all solo games from your history list.")
        // Tapping anywhere in the row, label included, flips the same state the checkbox writes,
        // so the two stay in step.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    checked.writeChecked(!checked.checked)
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = checked.checked,
                onCheckedChange = {
                    checked.writeChecked(it)
                }
            )
            Text(
                text = "Also delete HIGH SCORE",
                style = MaterialTheme.typography.bodyMedium,
                color = if (checked.checked) {
                    Color.Red.copy(alpha = 0.8f) // Warning color
                } else {
                    MaterialTheme.typography.bodyMedium.color
                }
            )
        }
    }
}

private fun MutableState<Boolean>.writeChecked(value: Boolean) {
    checked = value
}

@Composable
internal fun ConfirmButton(
    deleteHighScoreChecked: MutableState<Boolean>,
    deleteDialogVisible: MutableState<Boolean>,
    onConfirm: (Boolean) -> Unit
) {
    // The checkbox value goes to onConfirm before the dialog flag is lowered. The checkbox state
    // itself is left as it was.
    TextButton(onClick = {
        onConfirm(deleteHighScoreChecked.checked)
        deleteDialogVisible.flag = false
    }) {
        Text("Confirm Delete")
    }
}

@Composable
internal fun CloseDialogButton(deleteDialogVisible: MutableState<Boolean>) {
    TextButton(onClick = { deleteDialogVisible.flag = false }) {
        Text("Cancel")
    }
}
