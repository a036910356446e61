package com.example.driftword

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Start menu card with play, records and challenge actions, plus an optional debug action.
 */
@Composable
fun ModeSelectScreen(
    selectedDebugProfile: DebugRunProfile,
    onDebugProfileSelected: (DebugRunProfile) -> Unit,
    showDebugControls: Boolean,
    onPlay: () -> Unit,
    onDebug: () -> Unit,
    onNavigateToRecords: () -> Unit,
    onLoadChallenge: () -> Unit,
) {
    // The background is applied before padding, so the screen color fills edge to edge and only
    // the card is inset by 20.dp.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DriftWordColors.background)
            .padding(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Order matters: clip comes before background so the translucent fill takes the rounded
        // corners, and padding comes after verticalScroll so the inset scrolls with the content
        // instead of staying fixed around it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp))
                .background(Color(0xCC0A2243))
                .border(2.dp, DriftWordColors.goldWarm, RoundedCornerShape(28.dp))
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = "DRIFTWORD",
                color = DriftWordColors.goldWarm,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(
                text = "Five-letter word runs across the hex board.",
                color = DriftWordColors.letter,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Button(
                onClick = onPlay,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = DriftWordColors.goldBase,
                    contentColor = Color(0xFF1A1A1A),
                ),
            ) { PlayLabel() }
            Button(
                onClick = onNavigateToRecords,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = DriftWordColors.hexFill,
                    contentColor = DriftWordColors.letter,
                ),
            ) { RecordsLabel() }
            Button(
                onClick = onLoadChallenge,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = DriftWordColors.hexFill,
                    contentColor = DriftWordColors.letter,
                ),
            ) { LoadChallengeLabel() }
            // The debug entry is added only when showDebugControls is true; the other three
            // buttons always show.
            if (showDebugControls) {
                Button(
                    onClick = onDebug,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DriftWordColors.hexFill,
                        contentColor = DriftWordColors.letter,
                    ),
                ) { DebugLabel() }
            }
        }
    }
}


@Composable
private fun MenuToggleButton(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) DriftWordColors.goldBase else Color(0x221B3A5A),
            contentColor = if (selected) Color(0xFF1A1A1A) else DriftWordColors.letter,
        ),
    ) {
        Text(text, fontWeight = FontWeight.Black)
    }
}

@Composable
private fun TurnInitialsToggleButton(
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Fixed width keeps the toggle the same size whether it is selected or not.
    Button(
        onClick = onClick,
        modifier = Modifier.width(88.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) DriftWordColors.goldBase else Color(0x22313946),
            contentColor = if (selected) Color(0xFF102A1A) else DriftWordColors.letter,
        ),
    ) {
        Text("Initials", fontWeight = FontWeight.Black)
    }
}

/**
 * Top-of-board readout of score, moves, bonus and turn, whose form depends on whether initials are
 * visible.
 */
@Composable
private fun TurnReadoutPanel(
    initialsVisible: Boolean,
    availableDrawableRows: Int,
    scoreLabel: String,
    movesLabel: String,
    bonusLabel: String,
    turnLabel: String,
) {
    // With initials hidden the whole readout goes to LateReadoutPanel, and the return keeps this
    // Row from also being drawn.
    if (!initialsVisible) {
        LateReadoutPanel(
            availableDrawableRows = availableDrawableRows,
            scoreLabel = scoreLabel,
            movesLabel = movesLabel,
            bonusLabel = bonusLabel,
            turnLabel = turnLabel,
        )
        return
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(Color(0x2214506A))
            .border(1.dp, DriftWordColors.goldBase, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MetricText(scoreLabel)
        MetricText(movesLabel)
        MetricText(bonusLabel)
        // The turn label is the only metric drawn in gold.
        MetricText(turnLabel, emphasize = true)
    }
}

@Composable
private fun RowScope.MetricText(
    text: String,
    emphasize: Boolean = false,
) {
    // weight(1f) gives each of the four metrics an equal share of the row, and maxLines = 1 keeps
    // a long label from wrapping past the fixed 44.dp height.
    Text(
        text = text,
        modifier = Modifier.weight(1f),
        color = if (emphasize) DriftWordColors.goldWarm else Color.White,
        fontWeight = FontWeight.Black,
        maxLines = 1,
    )
}

/**
 * Optional notices shown under the board for a back-chain result and the active challenge.
 */
@Composable
private fun GameFlowNotices(
    challenge: DailyChallengeDefinition?,
    backchainedWord: String?,
    spellChainScore: Int?,
) {
    // Nothing is drawn when there is neither a back-chained word nor a challenge; a
    // spellChainScore on its own never shows.
    if (backchainedWord == null && challenge == null) {
        return
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, DriftWordColors.hexNeighborHint, RoundedCornerShape(14.dp))
            .background(Color(0x22101D29))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (backchainedWord != null) {
            // A null spellChainScore gives an empty suffix, so the line reads "Back-chained:
            // CRANE"; with 12 it reads "Back-chained: CRANE +12 spell chain".
            Text(
                text = "Back-chained: $backchainedWord${spellChainScore?.let { " +$it spell chain" }.orEmpty()}",
                color = DriftWordColors.goldWarm,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 2,
            )
        }
        challenge?.let {
            Text(
                text = "Challenge ${it.id}: ${it.name}",
                color = Color.White,
                fontWeight = FontWeight.Black,
            )
        }
    }
}
