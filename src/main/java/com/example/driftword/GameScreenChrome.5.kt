package com.example.driftword

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RecordedRunsScreen(
    personalBest: SavedReplay?,
    replays: List<SavedReplay>,
    playerName: String = "",
    flagCode: String = "",
    onBack: () -> Unit = {},
    onWatch: (SavedReplay) -> Unit,
    onInspect: (SavedReplay) -> Unit,
    onShare: (SavedReplay) -> Unit,
    onDelete: (SavedReplay) -> Unit,
    onClear: (Boolean) -> Unit
) {
    // Dialog state uses remember rather than rememberSaveable, so an open dialog does not survive
    // a configuration change.
    var showClearDialog by remember { mutableStateOf(false) }
    var replayToDelete by remember { mutableStateOf<SavedReplay?>(null) }

    Column(Modifier.fillMaxSize().background(DriftWordColors.background).padding(horizontal = 16.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = "RECORDS",
                color = DriftWordColors.goldWarm,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.5.sp,
                style = MaterialTheme.typography.titleSmall
            )
        }

        // The empty message shows only when there is no history and no personal best. If history
        // exists but there is no best, a placeholder card stands in for it instead.
        if (replays.isEmpty() && personalBest == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No games found.", color = DriftWordColors.letter.copy(alpha = 0.5f), fontWeight = FontWeight.Bold)
            }
        } else {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {

                personalBest?.let {
                    val isPb = true
                    // The personal-best card gets onDelete itself, so deleting it skips the
                    // confirmation dialog that history cards go through.
                    RecordedRunCard(it, playerName, flagCode, onWatch, onInspect, onShare, onDelete, isPb)
                } ?: Box(Modifier.fillMaxWidth().height(60.dp).clip(RoundedCornerShape(12.dp)).background(Color(0x11000000)).border(1.dp, Color.White.copy(0.05f), RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
                    Text("No high score yet", color = Color.Gray, fontSize = 12.sp)
                }

                Row(
                    Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("HISTORY", color = DriftWordColors.letter.copy(alpha = 0.4f), fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)

                    // Tapping CLEAR only opens the confirmation dialog. Nothing is removed until
                    // onClear runs.
                    Text(
                        text = "CLEAR",
                        color = Color.Red.copy(alpha = 0.6f),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .clickable { showClearDialog = true }
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }

                // History cards don't delete directly. They stage the replay in replayToDelete so
                // the confirmation dialog below runs first.
                replays.forEach { replay ->
                    RecordedRunCard(replay, playerName, flagCode, onWatch, onInspect, onShare, { replayToDelete = it })
                }
            }
        }
    }

    // The dialog stays up while a replay is staged. Dismiss, cancel and confirm all clear it back
    // to null, which closes the dialog.
    if (replayToDelete != null) {
        AlertDialog(
            onDismissRequest = { replayToDelete = null },
            confirmButton = { Button(onClick = { replayToDelete?.let { onDelete(it) }; replayToDelete = null }, colors = ButtonDefaults.buttonColors(containerColor = Color.Red)) { Text("DELETE", color = Color.White) } },
            dismissButton = { TextButton(onClick = { replayToDelete = null }) { Text("CANCEL", color = Color.White) } },
            title = { Text("Delete Replay", style = MaterialTheme.typography.titleLarge) },
            text = { Text("This replay will be permanently deleted.") }
        )
    }

    if (showClearDialog) {
        // Remembered inside the if block, so the checkbox leaves composition when the dialog
        // closes and always starts unchecked the next time it opens.
        var preservePb by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            confirmButton = { Button(onClick = { onClear(preservePb); showClearDialog = false }, colors = ButtonDefaults.buttonColors(containerColor = DriftWordColors.tileLocked)) { Text(if (preservePb) "PRESERVE PB" else "CLEAR ALL", color = Color.White) } },
            dismissButton = { TextButton(onClick = { showClearDialog = false }) { Text("CANCEL", color = Color.White) } },
            title = { Text("Clear History", style = MaterialTheme.typography.titleLarge) },
            text = { Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable { preservePb = !preservePb }.padding(8.dp)) { Checkbox(checked = preservePb, onCheckedChange = { preservePb = it }, colors = CheckboxDefaults.colors(checkedColor = DriftWordColors.activeGreen)); Spacer(Modifier.width(8.dp)); Text("Preserve Personal Best", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp) } }
        )
    }
}
