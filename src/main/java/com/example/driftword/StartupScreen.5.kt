package com.example.driftword

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
private fun GlobalLeaderboardOverlay(
    width: Dp,
    entries: List<GlobalLeaderboardEntry>,
    loading: Boolean,
    error: Boolean,
    playerId: String,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    val listState = rememberLazyListState()
    // Auto-scroll starts only for lists of 15 or more entries. Because the state is keyed on
    // entries, a new list turns it back on even after the user has touched the old one.
    var autoScrollEnabled by remember(entries) { mutableStateOf(entries.size >= 15) }
    val interactionSource = listState.interactionSource
    val isPressed by interactionSource.collectIsPressedAsState()
    val isDragged by interactionSource.collectIsDraggedAsState()
    // Any user touch on the list stops the auto-scroll for good.
    if ((isPressed || isDragged) && autoScrollEnabled) autoScrollEnabled = false

    val density = LocalDensity.current
    // Keyed on the flag, so turning it off cancels the running loop. It is never restarted with
    // false, because of the early return.
    LaunchedEffect(autoScrollEnabled) {
        if (!autoScrollEnabled) return@LaunchedEffect
        // The top of the list stays still for five seconds before drifting starts.
        delay(5000L)
        // 32.dp per second, turned into pixels once for the current density.
        val speedPx = with(density) { 32.dp.toPx() }
        // Takes the first frame time as a baseline, so the first step measures one frame gap and
        // not the whole clock value.
        var prev = withFrameNanos { it }
        while (autoScrollEnabled) {
            val now = withFrameNanos { it }
            // Moves by elapsed seconds times speed, so the drift rate does not depend on frame
            // rate. At 2.75 density, 32.dp is 88px per second, and a 16.7ms frame moves about
            // 1.47px.
            listState.scrollBy(speedPx * ((now - prev) / 1_000_000_000f))
            prev = now
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.76f))
            .clickable(onClick = { dismissOverlay(onDismiss) }),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .width(width)
                .clip(RoundedCornerShape(14.dp))
                .background(
                    brush = Brush.verticalGradient(
                        listOf(
                            DriftWordColors.HexFacetLight.copy(alpha = 0.98f),
                            DriftWordColors.HexFill.copy(alpha = 0.99f),
                            DriftWordColors.HexFillDark.copy(alpha = 0.99f),
                        )
                    ),
                    shape = RoundedCornerShape(14.dp)
                )
                .border(3.dp, DriftWordColors.GoldBase, RoundedCornerShape(14.dp))
                .clickable(onClick = { rowClick() })
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = "WORLD TOP DRIFTERS",
                    modifier = Modifier.align(Alignment.CenterStart),
                    color = DriftWordColors.GoldHot,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.2.sp,
                )
                Text(
                    text = "×",
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .clip(CircleShape)
                        .clickable(onClick = { closeOverlay(onDismiss) })
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(8.dp))
            // Aligned column header row.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = "#",
                    modifier = Modifier.align(Alignment.CenterStart).width(38.dp),
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "PLAYER",
                    modifier = Modifier.align(Alignment.CenterStart)
                        .fillMaxWidth()
                        .padding(start = 38.dp, end = 64.dp),
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.8.sp,
                )
                Text(
                    text = "SCORE",
                    modifier = Modifier.align(Alignment.CenterEnd).width(64.dp),
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.8.sp,
                    textAlign = TextAlign.End,
                )
            }
            Spacer(Modifier.height(4.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(DriftWordColors.GoldBase.copy(alpha = 0.45f))
            )
            Spacer(Modifier.height(4.dp))

            // Any loaded rows are shown first, even while a reload is running or after it failed.
            // The loading and error text only replace an empty list.
            if (entries.isNotEmpty()) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(310.dp),
                    state = listState,
                ) { buildEntries(entries, playerId, this) }
            } else if (loading) {
                Text(
                    text = "LOADING WORLD RANKINGS…",
                    modifier = Modifier.padding(vertical = 72.dp),
                    color = Color.White.copy(alpha = 0.78f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.8.sp,
                )
            } else {
                // Error or empty after load — show retry instead of a silent blank.
                val msg = if (error) "WORLD RANKINGS UNAVAILABLE" else "NO WORLD RECORDS YET"
                Text(
                    text = msg,
                    modifier = Modifier.padding(top = 56.dp, bottom = 18.dp),
                    color = Color.White.copy(alpha = 0.78f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "TAP TO RETRY",
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .border(1.dp, DriftWordColors.GoldBase, RoundedCornerShape(8.dp))
                        .clickable(onClick = { retryLoad(onRetry) })
                        .padding(horizontal = 18.dp, vertical = 9.dp),
                    color = DriftWordColors.GoldHot,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 0.8.sp,
                )
                Spacer(Modifier.height(48.dp))
            }
        }
    }
}

private fun dismissOverlay(onDismiss: () -> Unit) {
    onDismiss()
}

private fun rowClick() { /* prevent dismissal when clicking inside panel */ }

private fun closeOverlay(onDismiss: () -> Unit) {
    onDismiss()
}

private fun buildEntries(
    entries: List<GlobalLeaderboardEntry>,
    currentPlayerId: String,
    scope: LazyListScope,
) {
    scope.itemsIndexed(
        entries,
        key = { idx, entry -> "${idx}_${entry.playerName}_${entry.score}" },
    ) { index, entry ->
        val isCurrentPlayer = entry.playerId == currentPlayerId
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(
                    if (isCurrentPlayer) DriftWordColors.GoldBase.copy(alpha = 0.18f)
                    else Color.White.copy(alpha = if (index % 2 == 0) 0.06f else 0.03f)
                )
                .border(
                    width = if (isCurrentPlayer) 1.5.dp else 0.dp,
                    color = if (isCurrentPlayer) DriftWordColors.GoldBase else Color.Transparent,
                    shape = RoundedCornerShape(10.dp)
                )
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The top three ranks get a medal. Later ranks show their 1-based number, for example
            // index 3 shows "4.".
            val medal = when (index) {
                0 -> "🥇"; 1 -> "🥈"; 2 -> "🥉"; else -> ""
            }
            Text(
                text = if (medal.isNotEmpty()) "$medal " else "${index + 1}.",
                color = if (index < 3) DriftWordColors.GoldHot else Color.White.copy(alpha = 0.75f),
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.width(38.dp),
            )
            Text(
                text = entry.playerName.take(15) + if (entry.playerName.length > 15) "…" else "",
                color = if (isCurrentPlayer) DriftWordColors.GoldHot else Color.White.copy(alpha = 0.88f),
                fontSize = 12.sp,
                fontWeight = if (isCurrentPlayer) FontWeight.ExtraBold else FontWeight.Bold,
                letterSpacing = 0.3.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = entry.score.toString(),
                color = if (isCurrentPlayer) DriftWordColors.GoldHot else DriftWordColors.GoldBase,
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}

private fun retryLoad(onRetry: () -> Unit) {
    onRetry()
}
