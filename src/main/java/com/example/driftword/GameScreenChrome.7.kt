package com.example.driftword

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Draws one saved replay as a card with its title, score, avatar and action buttons.
@Composable
private fun RecordedRunCard(
    replay: SavedReplay,
    playerName: String,
    flagCode: String,
    onWatch: (SavedReplay) -> Unit,
    onInspect: (SavedReplay) -> Unit,
    onShare: (SavedReplay) -> Unit,
    onDelete: (SavedReplay) -> Unit,
    isPersonalBest: Boolean = false
) {
    val resolvedName = if (isPersonalBest) {
        // For example, "ana" becomes "ANA'S HIGH SCORE".
        if (playerName.isBlank()) "DRIFTER HIGH SCORE" else playerName.uppercase() + "'S HIGH SCORE"
    } else {
        // Ordinary cards keep the name's original case.
        playerName.ifBlank { "DRIFTER" }
    }
    // A personal-best card shows the caller's flagCode; other cards show the replay's own flag,
    // falling back to CountryData.defaultFlagCode when that is blank.
    val resolvedFlag = if (isPersonalBest) flagCode else replay.flagCode.ifBlank { CountryData.defaultFlagCode }

    // Personal-best cards pass a null onDelete, so no delete action is offered for them.
    UnifiedDriftWordCard(
        title = resolvedName,
        subtitle = "Score: ${replay.score}",
        accent = if (isPersonalBest) DriftWordColors.goldHot else DriftWordColors.goldBase,
        dateLabel = replay.dateLabel,
        onDelete = if (isPersonalBest) null else { { onDelete(replay) } },
        isPersonalBest = isPersonalBest,
        avatar = { DriftWordAvatarImage(flagCode = resolvedFlag, modifier = Modifier.size(40.dp)) },
        actions = {
            DriftWordActionButton("INSPECT", { onInspect(replay) }, outlined = false)
            Spacer(Modifier.width(8.dp))
            DriftWordActionButton("CHALLENGE", { onShare(replay) }, outlined = true)
            Spacer(Modifier.width(8.dp))
            DriftWordActionButton("WATCH", { onWatch(replay) }, outlined = true)
        }
    )
}
