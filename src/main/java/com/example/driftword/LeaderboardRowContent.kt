/*
 * Draws one leaderboard row, picked by its index in a list of global entries. The row is a
 * fixed-height Box with three overlaid texts: the rank pinned to the start, the flag and name in
 * the middle, and the personal-best score pinned to the end. The row whose player id matches the
 * given id gets a gold tint and border, and the texts in the first row are drawn in the hot gold
 * color.
 */
package com.example.driftword

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class LeaderboardRowContent(
    private val items: List<GlobalLeaderboardEntry>,
    private val playerId: String
) {
    /**
     * Must run inside a lazy list item scope, and index must be a valid position in items, or the
     * lookup throws.
     */
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val entry = items[index]
        // A blank player id never counts as self, so entries that have blank ids are not
        // highlighted when no player is known.
        val isSelf = playerId.isNotBlank() && entry.playerId == playerId
        val rowShape = RoundedCornerShape(8.dp)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(31.dp)
                .clip(rowShape)
                .background(
                    if (isSelf) DriftWordColors.GoldBase.copy(alpha = 0.35f)
                    else Color.Transparent,
                    rowShape
                )
                .then(
                    if (isSelf) Modifier.border(1.dp, DriftWordColors.GoldHot.copy(alpha = 0.6f), rowShape)
                    else Modifier
                )
                .padding(horizontal = 8.dp)
        ) {
            // A rank of zero or below falls back to the one-based position; for example, rank 0 at
            // index 4 shows 5.
            Text(
                text = entry.rank.takeIf { it > 0 }?.toString() ?: (index + 1).toString(),
                color = if (index == 0) DriftWordColors.GoldHot else Color.White.copy(alpha = 0.78f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.align(Alignment.CenterStart).width(38.dp)
            )
            // The avatarId is looked up as a country code, and an unknown code shows a white flag.
            // The start and end padding match the 38 dp rank column and the 64 dp score column, so
            // a long name is cut with an ellipsis instead of overlapping them.
            Text(
                text = "${CountryData.getCountryByCode(entry.avatarId)?.emoji ?: "🏳️"} ${entry.displayName}",
                color = if (index == 0) DriftWordColors.GoldHot else Color.White.copy(alpha = 0.92f),
                fontSize = 14.sp,
                fontWeight = if (index == 0 || isSelf) FontWeight.Black else FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 38.dp, end = 64.dp)
                    .align(Alignment.CenterStart)
            )
            // The score is right-aligned in its 64 dp column, so scores of different lengths line
            // up at the end edge.
            Text(
                text = entry.pbScore.toString(),
                color = if (index == 0) DriftWordColors.GoldHot else Color.White.copy(alpha = 0.92f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.End,
                modifier = Modifier.align(Alignment.CenterEnd).width(64.dp)
            )
        }
    }
}
