package com.example.driftword

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// Top-level functions for the game screen chrome: the personal best view,
// its word chips and close control, and the trophy stat card with its stat
// rows. The listed member is declared elsewhere in this file and is called
// from here:
//   @Composable private fun StatRowItem(label: String, value: String, detail: String? = null, color: Color = ...)
@Composable
private fun PersonalBestStats(stats: DriftWordReplayProtocol.ReplayStats) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 400.dp)
    ) {
        // Scrolling sits on the FlowRow inside a Column capped at 400dp, so a long word list wraps
        // and then scrolls instead of growing the view.
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Center
        ) {
            PersonalBestWordChips(stats)
        }
    }
}

@Composable
private fun PersonalBestCloseButton(state: MutableState<Boolean>) {
    TextButton(
        onClick = { dismissPersonalBest(state) }
    ) {
        Text("Close", color = DriftWordColors.Muted, fontSize = 12.sp)
    }
}

@Composable
private fun TrophyStatCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0x12FFFFFF))
            .border(1.dp, Color.White.copy(alpha = 0.05f), RoundedCornerShape(16.dp))
            .padding(16.dp)
    ) {
        Text(
            text = title.uppercase(Locale.ROOT),
            color = DriftWordColors.GoldBase.copy(alpha = 0.7f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp
        )
        Spacer(Modifier.height(12.dp))
        content()
    }
}

@Composable
private fun ColumnScope.TrophyStatRows(stats: DriftWordReplayProtocol.ReplayStats) {
    StatRowItem("Words Found", "${stats.words.size}")
    // Locale.US keeps "." as the decimal separator on any device locale; 12.345 seconds shows as
    // "12.3s".
    StatRowItem("Duration", String.format(Locale.US, "%.1fs", stats.durationSeconds))
    // An explicit "+" marks this as added time; 4 shows as "+4.0s".
    StatRowItem("Bonus Time Earned", String.format(Locale.US, "+%.1fs", stats.totalBonusSeconds), color = DriftWordColors.GoldWarm)
    StatRowItem("Golden Words", "${stats.seededCount}", color = DriftWordColors.GoldHot)

    // The row is omitted when there is no rarest word. Complexity is shown to two places, so
    // 0.4567 shows as "0.46".
    stats.rarestWord?.let { (word, complexity) ->
        StatRowItem("Rarest Word", word, "Complexity: ${String.format(Locale.US, "%.2f", complexity)}")
    }
}

@Composable
private fun PersonalBestWordChips(stats: DriftWordReplayProtocol.ReplayStats) {
    // An empty word list renders no chips, which leaves an empty scroll area.
    stats.words.forEach { word ->
        Text(
            text = word,
            modifier = Modifier
                .padding(4.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0x33FFFFFF))
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

private fun readPersonalBestFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setPersonalBestFlag(
    state: MutableState<Boolean>,
    value: Boolean
) {
    // Writing the state recomposes every composable that reads it.
    state.value = value
}

private fun dismissPersonalBest(state: MutableState<Boolean>) {
    setPersonalBestFlag(state, false)
}

private fun openPersonalBest(state: MutableState<Boolean>) {
    setPersonalBestFlag(state, true)
}
