package com.example.driftword

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows the player's best run from the replay stats. Navigation, replay and sharing are left to
 * the callers through onBack, onWatch and onShare.
 */
@Composable
internal fun PersonalBestScreen(
    stats: DriftWordReplayProtocol.ReplayStats,
    playerName: String,
    flagCode: String,
    onBack: () -> Unit,
    onWatch: () -> Unit,
    onShare: () -> Unit,
) {
    // Plain remember keeps the dialog flag across recompositions only, so the dialog closes again
    // if the activity is recreated.
    var showWordDetailsDialog by remember { mutableStateOf(false) }

    if (showWordDetailsDialog) {
        // Dismissing outside the dialog and pressing OK both only clear the flag. Nothing else
        // changes.
        AlertDialog(
            onDismissRequest = { showWordDetailsDialog = false },
            confirmButton = {
                androidx.compose.material3.Button(
                    onClick = { showWordDetailsDialog = false },
                    colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                        containerColor = DriftWordColors.goldBase,
                        contentColor = DriftWordColors.goldDeep,
                    )
                ) { Text("OK", fontWeight = FontWeight.Bold) }
            },
            title = { Text("WORDS", color = DriftWordColors.goldHot, fontWeight = FontWeight.Black) },
            text = {
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // Rows are keyed by position, not by word, and an empty list leaves the dialog
                    // body blank with only the OK button.
                    items(stats.words) { word ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f) gives the word all the width the count doesn't need,
                            // which keeps the counts lined up at the right edge.
                            Text(word.raw, color = DriftWordColors.textPrimary, fontWeight = FontWeight.Bold,
                                modifier = Modifier.weight(1f), fontSize = 14.sp)
                            // This is the String length in UTF-16 units, so "DRIFT" shows 5.
                            Text(word.raw.length.toString(), color = DriftWordColors.textMuted, fontSize = 12.sp)
                        }
                    }
                }
            },
            containerColor = Color(0xFF1A2A40),
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DriftWordColors.background)
            .padding(horizontal = 20.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text("TROPHY CABINET", color = DriftWordColors.goldBase.copy(alpha = 0.6f),
                    fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
                Text("HIGH SCORE", color = DriftWordColors.goldHot, fontSize = 26.sp,
                    fontWeight = FontWeight.Black)
            }
        }

        // clip comes before background so the gradient follows the 24dp corners, and the border
        // reuses the same shape so its outline matches the clipped edge.
        Box(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp))
                .background(Brush.verticalGradient(listOf(
                    Color(0xFF1A2A40),
                    Color(0xFF0C1626)
                )))
                .border(2.dp, DriftWordColors.goldBase.copy(alpha = 0.3f), RoundedCornerShape(24.dp))
                .padding(horizontal = 24.dp, vertical = 20.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                DriftWordAvatarImage(flagCode, Modifier.size(72.dp))
                Spacer(Modifier.height(8.dp))
                // A name that is empty or only whitespace falls back to the generic title.
                // uppercase() uses the root locale, so "ana" becomes "ANA'S RECORD" whatever the
                // device language.
                Text(
                    if (playerName.isBlank()) "DRIFTER'S LEGACY" else "${playerName.uppercase()}'S RECORD",
                    color = DriftWordColors.goldWarm,
                    fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.5.sp,
                )
                // The score is drawn with a gradient brush through TextStyle, which a plain color
                // argument cannot express.
                Text(
                    "${stats.score}",
                    style = TextStyle(
                        brush = Brush.verticalGradient(listOf(DriftWordColors.goldHot, DriftWordColors.goldBase)),
                        fontSize = 72.sp, fontWeight = FontWeight.Black,
                        shadow = androidx.compose.ui.graphics.Shadow(
                            color = DriftWordColors.goldDeep.copy(alpha = 0.5f),
                            offset = Offset(0f, 6f), blurRadius = 10f
                        )
                    )
                )
                Text("ALL-TIME HIGH SCORE", color = DriftWordColors.goldBase.copy(alpha = 0.5f),
                    fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)

                Spacer(Modifier.height(16.dp))

                // ACTION BUTTONS
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons have a fixed 100dp width, so the row is 212dp wide with the
                    // 12dp spacer and stays centred whatever the label lengths.
                    DriftWordActionButton(
                        label = "WATCH",
                        onClick = onWatch,
                        highlighted = true,
                        modifier = Modifier.height(36.dp).width(100.dp)
                    )
                    Spacer(Modifier.width(12.dp))
                    DriftWordActionButton(
                        label = "SHARE",
                        onClick = onShare,
                        highlighted = false,
                        modifier = Modifier.height(36.dp).width(100.dp)
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // GAME PERFORMANCE CARD
        TrophyStatCard("Game Performance") {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("Longest Word:", color = DriftWordColors.textMuted, fontSize = 13.sp)
                Text(
                    stats.longestWord,
                    color = DriftWordColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("Brave Risks:", color = DriftWordColors.textMuted, fontSize = 13.sp)
                Text(
                    stats.bravedRisks.toString(),
                    color = DriftWordColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("Stones Collected:", color = DriftWordColors.textMuted, fontSize = 13.sp)
                Text(
                    stats.stonesCollected.toString(),
                    color = DriftWordColors.goldHot,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("CrumblingStones Avoided:", color = DriftWordColors.textMuted, fontSize = 13.sp)
                Text(
                    stats.crumblingAvoided.toString(),
                    color = DriftWordColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp
                )
            }
        }

        // The weighted spacer takes the leftover height, which pins VIEW WORDS to the bottom of
        // the screen below the stat card.
        Spacer(Modifier.weight(1f))

        DriftWordActionButton(
            "VIEW WORDS",
            onClick = { showWordDetailsDialog = true },
            highlighted = false,
            modifier = Modifier.fillMaxWidth().height(48.dp).padding(bottom = 8.dp)
        )
        Spacer(Modifier.height(16.dp))
    }
}
