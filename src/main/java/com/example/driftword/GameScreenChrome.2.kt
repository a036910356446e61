package com.example.driftword

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.driftword.DriftWordReplayProtocol.ReplayIntent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun ModeHeader(
    debugMode: Boolean, beatAlpha: Float,
    currentScore: Int, onExit: () -> Unit, onShowHelp: () -> Unit,
    modifier: Modifier = Modifier, isWatchMode: Boolean = false, isDailyDrift: Boolean = false,
    challengeData: ChallengeData? = null,
    intent: DriftWordReplayProtocol.ReplayIntent? = ReplayIntent.CHALLENGE
) {
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // Beat Indicator (Left)
        Row(modifier = Modifier.align(Alignment.CenterStart), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(if (isWatchMode) 12.dp else 8.dp).clip(CircleShape).background(DriftWordColors.GoldHot.copy(alpha = beatAlpha)))
        }
        
        // Title (Center)
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The challenger line is hidden in debug mode, but the target score below still shows.
            if (challengeData != null && !debugMode) {
                Text("${challengeData.challengerName.uppercase()}'S CHALLENGE", color = DriftWordColors.GoldBase, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp, modifier = Modifier.padding(bottom = 2.dp))
            }
            
            // Branch order sets precedence: debug mode beats everything, and the daily drift title
            // beats any replay intent. RESPONSE and SPECTATOR show "DUEL REPLAY" even outside
            // watch mode. The default CHALLENGE intent only changes the title in watch mode, and a
            // null intent falls through to the watch or plain title.
            val titleText = when {
                debugMode -> "DEBUG MODE"
                isDailyDrift -> "DAILY DRIFT"
                intent == ReplayIntent.RESPONSE -> "DUEL REPLAY"
                intent == ReplayIntent.SPECTATOR -> "DUEL REPLAY"
                isWatchMode && intent == ReplayIntent.CHALLENGE -> "CHALLENGE REPLAY"
                isWatchMode -> "WATCH MODE"
                else -> "DRIFTWORD"
            }

            // The small plain debug title is used only outside watch mode. In watch mode "DEBUG
            // MODE" (10 chars) takes the large gradient style at 42sp.
            val titleStyle = if (debugMode && !isWatchMode) {
                TextStyle(color = DriftWordColors.GoldWarm.copy(alpha = 0.85f), fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp, textAlign = TextAlign.Center)
            } else {
                // Size and spacing shrink with title length so longer titles stay narrower.
                // "DRIFTWORD" (9 chars) gets 52sp with 4sp spacing, "DAILY DRIFT" (11) gets 42sp
                // with 1sp, and "CHALLENGE REPLAY" (16) gets 30sp with 0sp.
                TextStyle(
                    brush = Brush.verticalGradient(listOf(DriftWordColors.GoldHot, DriftWordColors.GoldWarm, DriftWordColors.GoldBase, DriftWordColors.GoldDeep)),
                    fontSize = when { titleText.length > 12 -> 30.sp; titleText.length > 9 -> 42.sp; else -> 52.sp },
                    fontWeight = FontWeight.Black,
                    letterSpacing = when { titleText.length > 12 -> 0.sp; titleText.length > 9 -> 1.sp; else -> 4.sp },
                    shadow = Shadow(color = Color.Black.copy(alpha = 0.8f), offset = Offset(4f, 4f), blurRadius = 12f),
                    textAlign = TextAlign.Center
                )
            }
            Text(titleText, style = titleStyle)
            
            if (isDailyDrift) {
                // The date is formatted once and remembered, so it does not change if the day
                // rolls over while the header stays composed. The month abbreviation follows the
                // device locale.
                val dateStr = remember { SimpleDateFormat("d MMM", Locale.getDefault()).format(Date()).uppercase() }
                Text(dateStr, color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp, modifier = Modifier.padding(top = 0.dp))
            }

            if (challengeData != null) {
                // The target score is shown at 9sp in debug or watch mode.
                Text("BEAT: ${challengeData.targetScore}", color = DriftWordColors.GoldWarm.copy(alpha = 0.8f), fontSize = if (!debugMode && !isWatchMode) 14.sp else 9.sp, fontWeight = FontWeight.Bold, modifier = if (!debugMode && !isWatchMode) Modifier.padding(top = 2.dp) else Modifier)
            }
        }

        // Debug score (Right)
        Row(modifier = Modifier.align(Alignment.CenterEnd), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            if (debugMode) {
                Column(modifier = Modifier.padding(end = 12.dp), horizontalAlignment = Alignment.End) {
                    Text("SCORE", color = DriftWordColors.Letter.copy(alpha = 0.6f), fontSize = 10.sp, fontWeight = FontWeight.Black)
                    Text("$currentScore", color = DriftWordColors.GoldBase, fontSize = 18.sp, fontWeight = FontWeight.Black)
                }
            }
        }

    }
}
