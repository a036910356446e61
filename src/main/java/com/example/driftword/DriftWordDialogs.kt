/*
 * Builds three dialogs for settings, help text and name entry, plus a private switch row used by
 * the settings dialog. SettingsDialog holds no state of its own: every toggle and slider shows the
 * value passed in and reports changes through its callback, so the caller must store the new value
 * and pass it back, or the control stays where it was. NameEntryDialog keeps its own name and flag
 * state, seeded from the initial values, and hands both out only when OK is pressed, so dismissing
 * the dialog drops any edits.
 */
package com.example.driftword

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

/** Sound and haptics toggles, music and effects volumes, and the ways to help and identity. */
@Composable
fun SettingsDialog(
    soundEnabled: Boolean,
    onSoundEnabledChange: (Boolean) -> Unit,
    hapticsEnabled: Boolean,
    onHapticsEnabledChange: (Boolean) -> Unit,
    musicVolume: Float,
    onMusicVolumeChange: (Float) -> Unit,
    effectsVolume: Float,
    onEffectsVolumeChange: (Float) -> Unit,
    onHowToPlay: () -> Unit,
    onChangeIdentity: () -> Unit,
    onResetScores: () -> Unit,
    onDismiss: () -> Unit
) {
    // Close and a tap outside both call onDismiss. The three action buttons below only call their
    // callbacks; this dialog does not hide itself when they are pressed, so whether it closes is
    // decided by the caller's state.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = DriftWordDialogLabels.settingsTitle,
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                SettingsSwitch("Sound", soundEnabled, onSoundEnabledChange)
                SettingsSwitch("Haptics", hapticsEnabled, onHapticsEnabledChange)
                Text("Music volume")
                // The Slider keeps its default 0 to 1 range, so volumes are fractions.
                // onValueChange fires on every drag step, not only on release.
                Slider(value = musicVolume, onValueChange = onMusicVolumeChange)
                Text("Effects volume")
                Slider(value = effectsVolume, onValueChange = onEffectsVolumeChange)
                TextButton(onClick = onHowToPlay) { Text("How to Play") }
                // Reuses the bold shared label, so this button stands out from the plain How to
                // Play and Reset Scores buttons beside it.
                TextButton(onClick = onChangeIdentity, content = DriftWordDialogLabels.changeIdentityButtonLabel)
                TextButton(onClick = onResetScores) { Text("Reset Scores") }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } }
    )
}

@Composable
private fun SettingsSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The weight on the label takes all the spare width, which pushes the Switch to the row's
    // right edge whatever the label's length.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
fun HowToPlayDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = DriftWordDialogLabels.howToPlayTitle,
        text = {
            Text(
                "Drag across five touching hexes to spell a five-letter word. Each word scores, " +
                    "refills the board and buys time: rarer words buy more. The clock speeds up as " +
                    "the run goes on, and the run ends when it reaches zero. A hint lights up a word " +
                    "on the board."
            )
        },
        confirmButton = { TextButton(onClick = onDismiss, content = DriftWordDialogLabels.gotItButtonLabel) }
    )
}

/** Asks for the player's name and flag; a blank name can't be confirmed. */
@Composable
fun NameEntryDialog(
    initialName: String,
    initialFlagCode: String,
    onConfirm: (name: String, flagCode: String) -> Unit,
    onDismiss: () -> Unit
) {
    // remember has no key, so the fields are seeded only once; if initialName or initialFlagCode
    // change while the dialog is shown, the fields keep the player's edits.
    var name by remember { mutableStateOf(initialName) }
    var flagCode by remember { mutableStateOf(initialFlagCode) }
    // OK sends the trimmed name, so " AB " is confirmed as "AB". A name of only spaces counts as
    // blank and leaves OK disabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = DriftWordDialogLabels.chooseNameHeader,
        text = {
            Column {
                // Input is capped at 16 characters, so pasting 20 keeps the first 16. Characters
                // capitalization only asks the keyboard for capitals; lowercase text from a paste
                // or a hardware keyboard is kept as typed.
                TextField(
                    value = name,
                    onValueChange = { name = it.take(16) },
                    singleLine = true,
                    placeholder = { Text("Name") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters)
                )
                Spacer(Modifier.height(8.dp))
                // The picker only reports the tapped code, and flagCode is the state that moves
                // its highlight.
                FlagPicker(selectedCode = flagCode, onSelect = { flagCode = it })
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name.trim(), flagCode) }, enabled = name.isNotBlank()) { Text("OK") }
        }
    )
}
