/*
 * Draws the screens and overlays around the hex word board with Jetpack Compose: the mode menu,
 * the in-game header and score readout, the records list, the game-over panel and the
 * personal-best trophy screen. Each screen takes its data as parameters and reports taps through
 * callbacks, so none of them loads or saves games. The only state held here is `remember`ed dialog
 * state, such as which replay awaits delete confirmation or whether the clear-history dialog is
 * open. Shared pieces tie the screens together: `UnifiedDriftWordCard` and `DriftWordActionButton`
 * build the record cards, `HexPanelShape` and `getStats` serve the game-over panel, and `drawHalo`
 * with `HaloScope` paints soft shadows. A group of `MutableState` extension helpers lets dialog
 * buttons show, hide or clear a flag or a selected replay.
 */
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.example.driftword.DriftWordReplayProtocol.ReplayIntent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import android.graphics.BlurMaskFilter
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas

/**
 * Main menu: one centered, scrollable card whose buttons each pass a tap straight to the matching
 * callback. Play, records and load challenge always appear. The debug button is added only when
 * `showDebugControls` is true.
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
    // The outer box fills the screen and pads it by 20dp, so the card never touches the edges, and
    // it centers the card on both axes.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DriftWordColors.Background)
            .padding(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // `clip` comes before `background` and `border` so the translucent fill and the gold
        // outline both follow the 28dp rounded corners. `verticalScroll` sits before the inner
        // padding, so the padding scrolls with the buttons when they overflow a short screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp))
                .background(Color(0xCC0A2243))
                .border(2.dp, DriftWordColors.GoldWarm, RoundedCornerShape(28.dp))
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = "DRIFTWORD",
                color = DriftWordColors.GoldWarm,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(
                text = "Five-letter word runs across the hex board.",
                color = DriftWordColors.Letter,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // The primary action uses the gold fill with dark text. Its label comes from
            // `GameScreenChromeLabels.playButtonLabel`, which gets the button's `RowScope` as
            // `this`.
            Button(
                onClick = onPlay,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = DriftWordColors.GoldBase,
                    contentColor = Color(0xFF1A1A1A),
                ),
            ) { GameScreenChromeLabels.playButtonLabel(this) }
            // The records button and the two below it share the hex fill and letter color, which
            // marks them as secondary to Play.
            Button(
                onClick = onNavigateToRecords,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = DriftWordColors.HexFill,
                    contentColor = DriftWordColors.Letter,
                ),
            ) { GameScreenChromeLabels.soloGamesButtonLabel(this) }
            Button(
                onClick = onLoadChallenge,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = DriftWordColors.HexFill,
                    contentColor = DriftWordColors.Letter,
                ),
            ) { GameScreenChromeLabels.loadChallengeButtonLabel(this) }
            // Only this button depends on a flag. In a build where `showDebugControls` is false,
            // the debug path cannot be reached from this screen.
            if (showDebugControls) {
                Button(
                    onClick = onDebug,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DriftWordColors.HexFill,
                        contentColor = DriftWordColors.Letter,
                    ),
                ) { GameScreenChromeLabels.debugButtonLabel(this) }
            }
        }
    }
}


/**
 * Menu button that shows its on/off state through color alone. When selected it has a gold fill
 * with near-black text; otherwise a faint translucent fill with the normal letter color. The
 * caller supplies width and placement through `modifier`.
 */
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
            containerColor = if (selected) DriftWordColors.GoldBase else Color(0x221B3A5A),
            contentColor = if (selected) Color(0xFF1A1A1A) else DriftWordColors.Letter,
        ),
    ) {
        Text(text, fontWeight = FontWeight.Black)
    }
}

/**
 * Toggle for showing turn initials, with a fixed 88dp width so the button does not resize when its
 * state changes. Selected gives gold with dark text, unselected a faint fill with letter-colored
 * text.
 */
@Composable
private fun TurnInitialsToggleButton(
    selected: Boolean,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = Modifier.width(88.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) DriftWordColors.GoldBase else Color(0x22313946),
            contentColor = if (selected) Color(0xFF102A1A) else DriftWordColors.Letter,
        ),
    ) {
        Text("Initials", fontWeight = FontWeight.Black)
    }
}

/**
 * Picks one of two layouts for the four turn metrics. With `initialsVisible` true they share one
 * fixed 44dp row. Otherwise `LateReadoutPanel` spreads them over up to `availableDrawableRows`
 * rows, so that argument only matters on the hidden-initials path.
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
    // The early `return` keeps the fixed-height single row from also being composed under the
    // multi-row panel.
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

    // The 44dp height leaves room for only one line of text, which is why each `MetricText` is
    // held to a single line. Since every metric has weight 1, the four split the width evenly
    // after the 10dp gaps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(Color(0x2214506A))
            .border(1.dp, DriftWordColors.GoldBase, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Metrics appear in a fixed order (score, moves, bonus, turn), and `LateReadoutPanel`
        // keeps the same order.
        MetricText(scoreLabel)
        MetricText(movesLabel)
        MetricText(bonusLabel)
        MetricText(turnLabel, emphasize = true)
    }
}

/**
 * The readout shown when initials are hidden: the same four metrics, spread over no more rows than
 * the board leaves room for, so one row holds all four, two or three rows hold two each, and four
 * rows hold one each. As in the initials row, only the turn label is drawn in gold.
 */
@Composable
private fun LateReadoutPanel(
    availableDrawableRows: Int,
    scoreLabel: String,
    movesLabel: String,
    bonusLabel: String,
    turnLabel: String,
) {
    // The turn label must stay last in this list, because the emphasis test below matches against
    // `labels.lastIndex`.
    val labels = listOf(scoreLabel, movesLabel, bonusLabel, turnLabel)
    // Clamps the row budget to 1..4. A budget of 0 or less still gives one row, and anything above
    // 4 gives four rows of one label each.
    val rowCount = availableDrawableRows.coerceIn(1, labels.size)
    // Ceiling division for the labels per row. Budgets 1, 2, 3 and 4 give 4, 2, 2 and 1 per row. A
    // budget of 3 gives (4 + 2) / 3 = 2, so only two rows are drawn. Each of these values divides
    // 4 evenly, so every row is full.
    val perRow = (labels.size + rowCount - 1) / rowCount
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0x2214506A))
            .border(1.dp, DriftWordColors.GoldBase, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // `withIndex` is applied before `chunked`, so each label keeps its position in the full
        // list rather than its position inside its row.
        labels.withIndex().chunked(perRow).forEach { rowLabels ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Comparing the original index with `labels.lastIndex` means only the turn label
                // turns gold, whichever row it lands in.
                rowLabels.forEach { (index, label) -> MetricText(label, emphasize = index == labels.lastIndex) }
            }
        }
    }
}

/**
 * Single metric cell. The `RowScope` receiver is needed for `weight(1f)`, which gives every cell
 * in a row the same width. With `maxLines = 1`, a label longer than its cell is cut rather than
 * adding a second line that the 44dp row could not fit. Emphasized text is warm gold; all other
 * text is white.
 */
@Composable
private fun RowScope.MetricText(
    text: String,
    emphasize: Boolean = false,
) {
    Text(
        text = text,
        modifier = Modifier.weight(1f),
        color = if (emphasize) DriftWordColors.GoldWarm else Color.White,
        fontWeight = FontWeight.Black,
        maxLines = 1,
    )
}

/**
 * Bordered notice box for a back-chained word and the active daily challenge. Each line appears on
 * its own, so the box can hold one line or both.
 */
@Composable
private fun GameFlowNotices(
    challenge: DailyChallengeDefinition?,
    backchainedWord: String?,
    spellChainScore: Int?,
) {
    // With nothing to report, the box and its border are skipped entirely instead of being drawn
    // empty.
    if (backchainedWord == null && challenge == null) {
        return
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, DriftWordColors.HexNeighborHint, RoundedCornerShape(14.dp))
            .background(Color(0x22101D29))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (backchainedWord != null) {
            // The spell-chain suffix is added only when `spellChainScore` is not null. For "CRANE"
            // with score 12 this reads "Back-chained: CRANE +12 spell chain"; with a null score
            // `orEmpty()` leaves just "Back-chained: CRANE". Two lines are allowed because a word
            // plus its suffix can be wide.
            Text(
                text = "Back-chained: $backchainedWord${spellChainScore?.let { " +$it spell chain" }.orEmpty()}",
                color = DriftWordColors.GoldWarm,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 2,
            )
        }
        // The challenge line shows its id and name whether or not a back-chained word is present.
        challenge?.let {
            Text(
                text = "Challenge ${it.id}: ${it.name}",
                color = Color.White,
                fontWeight = FontWeight.Black,
            )
        }
    }
}

/**
 * In-game header, laid out in one `Box` with three aligned slots: a pulsing beat dot at the start,
 * a title column in the center and a score readout at the end that appears only in debug mode. The
 * title text, its size and the lines under it depend on the mode flags, `intent` and
 * `challengeData`.
 */
@Composable
fun ModeHeader(
    debugMode: Boolean, beatAlpha: Float,
    currentScore: Int, onExit: () -> Unit, onShowHelp: () -> Unit,
    modifier: Modifier = Modifier, isWatchMode: Boolean = false, isDailyDrift: Boolean = false,
    challengeData: ChallengeData? = null,
    intent: DriftWordReplayProtocol.ReplayIntent? = ReplayIntent.CHALLENGE
) {
    // A `Box` rather than a `Row` lets the title stay truly centered however wide the side slots
    // are, because each child is placed by its own `align`.
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // Beat Indicator (Left)
        Row(modifier = Modifier.align(Alignment.CenterStart), verticalAlignment = Alignment.CenterVertically) {
            // The dot's opacity is `beatAlpha`, so the caller drives the pulse by changing that
            // value. Watch mode uses a larger 12dp dot instead of 8dp.
            Box(modifier = Modifier.size(if (isWatchMode) 12.dp else 8.dp).clip(CircleShape).background(DriftWordColors.GoldHot.copy(alpha = beatAlpha)))
        }
        
        // Title (Center)
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The challenger banner is hidden in debug mode even when challenge data is present.
            // The "BEAT" line further down has no such check.
            if (challengeData != null && !debugMode) {
                Text("${challengeData.challengerName.uppercase()}'S CHALLENGE", color = DriftWordColors.GoldBase, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp, modifier = Modifier.padding(bottom = 2.dp))
            }
            
            // The first matching case wins. Debug beats daily, and either beats any intent.
            // RESPONSE and SPECTATOR give "DUEL REPLAY" even when not in watch mode. Because
            // `intent` defaults to CHALLENGE, a caller passing only `isWatchMode = true` gets
            // "CHALLENGE REPLAY"; "WATCH MODE" appears only when `intent` is null or another
            // value.
            val titleText = when {
                debugMode -> "DEBUG MODE"
                isDailyDrift -> "DAILY DRIFT"
                intent == ReplayIntent.RESPONSE -> "DUEL REPLAY"
                intent == ReplayIntent.SPECTATOR -> "DUEL REPLAY"
                isWatchMode && intent == ReplayIntent.CHALLENGE -> "CHALLENGE REPLAY"
                isWatchMode -> "WATCH MODE"
                else -> "DRIFTWORD"
            }

            // Only debug play outside watch mode gets the small plain 10sp title. Debug inside
            // watch mode falls through to the large gradient style.
            val titleStyle = if (debugMode && !isWatchMode) {
                TextStyle(color = DriftWordColors.GoldWarm.copy(alpha = 0.85f), fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp, textAlign = TextAlign.Center)
            } else {
                // Longer titles get smaller text and tighter letter spacing. "CHALLENGE REPLAY"
                // (16 characters) gets 30sp with no spacing. "DAILY DRIFT" and "DUEL REPLAY" (11),
                // and "DEBUG MODE" and "WATCH MODE" (10), get 42sp with 1sp. "DRIFTWORD" (9, not
                // above 9) gets 52sp with 4sp.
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
                // `remember` has no key, so the day-month label is formatted once in the device
                // locale and uppercased, then reused for as long as this header stays composed.
                val dateStr = remember { SimpleDateFormat("d MMM", Locale.getDefault()).format(Date()).uppercase() }
                Text(dateStr, color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp, modifier = Modifier.padding(top = 0.dp))
            }

            if (challengeData != null) {
                // During normal play the target is 14sp with a 2dp gap above it. In debug or watch
                // mode it shrinks to 9sp with no gap, matching the smaller title there.
                Text("BEAT: ${challengeData.targetScore}", color = DriftWordColors.GoldWarm.copy(alpha = 0.8f), fontSize = if (!debugMode && !isWatchMode) 14.sp else 9.sp, fontWeight = FontWeight.Bold, modifier = if (!debugMode && !isWatchMode) Modifier.padding(top = 2.dp) else Modifier)
            }
        }

        // Debug score (Right)
        Row(modifier = Modifier.align(Alignment.CenterEnd), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Outside debug mode this end-aligned row stays empty, so only the dot and the title
            // show.
            if (debugMode) {
                Column(modifier = Modifier.padding(end = 12.dp), horizontalAlignment = Alignment.End) {
                    Text("SCORE", color = DriftWordColors.Letter.copy(alpha = 0.6f), fontSize = 10.sp, fontWeight = FontWeight.Black)
                    Text("$currentScore", color = DriftWordColors.GoldBase, fontSize = 18.sp, fontWeight = FontWeight.Black)
                }
            }
        }

    }
}

// Compact button with an uppercased label; primary buttons are gold with black text.
@Composable
fun DriftWordActionButton(
    text: String,
    onClick: () -> Unit,
    isPrimary: Boolean = true,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Both colors are chosen once so that the disabled colors can be derived from them at 30%
    // alpha, keeping a disabled button recognizably primary or secondary.
    val bg = if (isPrimary) DriftWordColors.GoldBase else Color(0x33000000)
    val fg = if (isPrimary) Color.Black else DriftWordColors.Letter

    Button(
        onClick = onClick,
        modifier = modifier.height(30.dp),
        enabled = enabled,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = bg,
            contentColor = fg,
            disabledContainerColor = bg.copy(alpha = 0.3f),
            disabledContentColor = fg.copy(alpha = 0.3f)
        ),
        contentPadding = PaddingValues(horizontal = 10.dp)
    ) {
        // The label is uppercased here, so callers may pass text in any case. Primary buttons use
        // the heavier weight.
        Text(text.uppercase(), fontSize = 10.sp, fontWeight = if (isPrimary) FontWeight.Black else FontWeight.Bold, letterSpacing = 0.5.sp)
    }
}

// A titled, dated card with an optional avatar, delete control, title override and action row.
@Composable
fun UnifiedDriftWordCard(
    title: String,
    status: String,
    statusColor: Color = Color.White,
    date: String,
    onDelete: (() -> Unit)? = null,
    avatarContent: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    isHighlighted: Boolean = false,
    onClick: (() -> Unit)? = null,
    titleContent: (@Composable () -> Unit)? = null
) {
    // Both branches produce a `Brush` (a flat color is wrapped in `SolidColor`), so a single
    // `background(Brush)` call serves both.
    val cardBg = if (isHighlighted) {
        Brush.verticalGradient(listOf(Color(0xFF2A3A50), Color(0xFF162436)))
    } else {
        SolidColor(Color(0x22000000))
    }

    // The order matters. `clip` comes first so the background, border and ripple all follow the
    // 12dp corners. `clickable` comes before `padding`, so the whole card, padding included, is
    // the tap target. Without `onClick` no clickable is added, so the card gets no ripple and no
    // click semantics.
    var cardMod = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(12.dp))
        .background(cardBg)
        .then(
            if (isHighlighted) Modifier.border(
                2.dp,
                Brush.verticalGradient(listOf(DriftWordColors.GoldHot, DriftWordColors.GoldBase)),
                RoundedCornerShape(12.dp)
            ) else Modifier
        )
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
        .padding(14.dp)

    Column(
        modifier = cardMod,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Top row: text block on the left, delete control on the right, both aligned to the top so
        // the ✕ lines up with the title rather than the middle of the block.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // `weight(1f)` gives the text block all width left after the delete box, so a long
            // title is ellipsized instead of pushing the ✕ off the card.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 12dp gap is added only with an avatar, so cards without one start their text
                // flush left.
                if (avatarContent != null) {
                    avatarContent()
                    Spacer(modifier = Modifier.width(12.dp))
                }
                Column {
                    // The fallback title is uppercased, gold when highlighted and white otherwise,
                    // and held to one ellipsized line. A non-null `titleContent` replaces it
                    // entirely, styling included.
                    val defaultTitle = @Composable {
                        Text(
                            text = title.uppercase(),
                            color = if (isHighlighted) DriftWordColors.GoldBase else Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Black,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    (titleContent ?: defaultTitle)()

                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = status,
                        color = statusColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(text = date, color = Color.Gray, fontSize = 11.sp, maxLines = 1)
                }
            }

            if (onDelete != null) {
                // The wrapper is keyed on `onDelete`, so a caller passing a new callback gets a
                // new wrapper and the tap never calls an outdated one.
                val onDeleteStable = remember(onDelete) { { onDelete() } }
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .clickable(onClick = onDeleteStable),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "✕",
                        color = Color.Red.copy(alpha = 0.4f),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }
        }

        // The actions row is end-aligned, so whatever the caller places in `actions` gathers at
        // the right edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            actions()
        }
    }
}

/**
 * Records list. A personal-best card or a placeholder comes first, then a "HISTORY" header with a
 * CLEAR control, then one card per replay. Deleting a history entry and clearing all history each
 * go through a confirmation dialog before `onDelete` or `onClear` is called. Watch, inspect and
 * share are passed straight to the cards.
 */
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
    // True while the clear-history dialog is shown.
    var showClearDialog by remember { mutableStateOf(false) }
    // The history replay awaiting delete confirmation; null means no delete dialog is shown.
    var replayToDelete by remember { mutableStateOf<SavedReplay?>(null) }

    Column(Modifier.fillMaxSize().background(DriftWordColors.Background).padding(horizontal = 16.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = "RECORDS",
                color = DriftWordColors.GoldWarm,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.5.sp,
                style = MaterialTheme.typography.titleSmall
            )
        }

        // The empty message needs both an empty history and no personal best. With a personal best
        // and no history, the list, the HISTORY header and CLEAR still appear.
        if (replays.isEmpty() && personalBest == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No games found.", color = DriftWordColors.Letter.copy(alpha = 0.5f), fontWeight = FontWeight.Bold)
            }
        } else {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {

                // The personal-best card gets `onDelete` directly, but `RecordedRunCard` hides the
                // ✕ for personal bests, so that callback is never reached from this card. Without
                // a personal best, a faint 60dp placeholder takes its place.
                personalBest?.let {
                    RecordedRunCard(it, playerName, flagCode, onWatch, onInspect, onShare, onDelete, isPersonalBest = true)
                } ?: Box(Modifier.fillMaxWidth().height(60.dp).clip(RoundedCornerShape(12.dp)).background(Color(0x11000000)).border(1.dp, Color.White.copy(0.05f), RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
                    Text("No high score yet", color = Color.Gray, fontSize = 12.sp)
                }

                Row(
                    Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("HISTORY", color = DriftWordColors.Letter.copy(alpha = 0.4f), fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)

                    // CLEAR only opens the dialog; nothing is removed until the dialog's confirm
                    // button is pressed.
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

                // History cards receive a lambda that only records the replay in `replayToDelete`.
                // The actual `onDelete` waits for the dialog below.
                replays.forEach { replay ->
                    RecordedRunCard(replay, playerName, flagCode, onWatch, onInspect, onShare, { replayToDelete = it })
                }
            }
        }
    }

    // Confirming passes the pending replay to `onDelete` and then resets the state, which closes
    // the dialog. Cancel or a dismiss tap resets it without deleting.
    if (replayToDelete != null) {
        AlertDialog(
            onDismissRequest = { replayToDelete = null },
            confirmButton = { Button(onClick = { replayToDelete?.let { onDelete(it) }; replayToDelete = null }, colors = ButtonDefaults.buttonColors(containerColor = Color.Red)) { Text("DELETE", color = Color.White) } },
            dismissButton = { TextButton(onClick = { replayToDelete = null }) { Text("CANCEL", color = Color.White) } },
            title = { Text("Delete Replay", style = MaterialTheme.typography.titleLarge) },
            text = { Text("This replay will be permanently deleted.") }
        )
    }

    // `preservePb` is remembered inside this `if`, so it leaves composition when the dialog closes
    // and starts unchecked each time the dialog opens.
    if (showClearDialog) {
        var preservePb by remember { mutableStateOf(false) }
        // The confirm label follows the checkbox: "PRESERVE PB" when checked, "CLEAR ALL"
        // otherwise. `onClear` receives the same flag, and the dialog then closes. Tapping
        // anywhere on the checkbox row toggles the flag, not only the box itself.
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            confirmButton = { Button(onClick = { onClear(preservePb); showClearDialog = false }, colors = ButtonDefaults.buttonColors(containerColor = DriftWordColors.TileLocked)) { Text(if (preservePb) "PRESERVE PB" else "CLEAR ALL", color = Color.White) } },
            dismissButton = { TextButton(onClick = { showClearDialog = false }) { Text("CANCEL", color = Color.White) } },
            title = { Text("Clear History", style = MaterialTheme.typography.titleLarge) },
            text = { Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable { preservePb = !preservePb }.padding(8.dp)) { Checkbox(checked = preservePb, onCheckedChange = { preservePb = it }, colors = CheckboxDefaults.colors(checkedColor = DriftWordColors.ActiveGreen)); Spacer(Modifier.width(8.dp)); Text("Preserve Personal Best", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp) } }
        )
    }
}

/** Shows the dialog driven by this flag. */
internal fun MutableState<Boolean>.show() {
    // Dialogs in this file are shown when their Boolean state reads true.
    value = true
}

/**
 * Stores the chosen replay through the private `replay` property below, which writes the state's
 * `value`.
 */
internal fun MutableState<SavedReplay?>.select(replay: SavedReplay) {
    this.replay = replay
}

/**
 * A null selection is what `ReplayButton` and `ClearReplayButton` use to mean nothing is selected.
 */
internal fun MutableState<SavedReplay?>.clear() {
    replay = null
}

/**
 * Sets the flag false, the counterpart of `show`.
 */
internal fun MutableState<Boolean>.hide() {
    value = false
}

/**
 * Plain alias for `value`, used by the delete-dialog buttons to read and write visibility.
 */
private var MutableState<Boolean>.flag: Boolean
    get() = value
    set(v) { value = v }

/**
 * Plain alias for `value`, used where the Boolean is a checkbox state.
 */
private var MutableState<Boolean>.checked: Boolean
    get() = value
    set(v) { value = v }

/**
 * Plain alias for `value` on a selected-replay state; `select` and `clear` write through it.
 */
private var MutableState<SavedReplay?>.replay: SavedReplay?
    get() = value
    set(v) { value = v }

/**
 * Text button that hands the selected replay to `onReplaySelected`, if there is one, and then
 * clears the selection. The read has to come before `clear()`; in the other order the callback
 * would always see null. With no selection, the tap only clears.
 */
@Composable
internal fun ReplayButton(
    selectedReplay: MutableState<SavedReplay?>,
    onReplaySelected: (SavedReplay) -> Unit
) {
    TextButton(
        onClick = {
            selectedReplay.replay?.let(onReplaySelected)
            selectedReplay.clear()
        }
    ) {
        Text("Replay")
    }
}

/**
 * Drops the current selection without acting on it.
 */
@Composable
internal fun ClearReplayButton(selectedReplay: MutableState<SavedReplay?>) {
    TextButton(onClick = { selectedReplay.clear() }) {
        Text("Clear")
    }
}

/**
 * Body of a delete-history dialog: a warning line and a checkbox row asking whether the high score
 * should go too. The checked value lives in the caller's `checked` state, which `ConfirmButton`
 * later reads.
 */
@Composable
internal fun DeleteHistoryContent(
    checked: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("This will remove all solo games from your history list.")
        // The whole row is clickable, so tapping the label toggles the box just as tapping the box
        // does.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Writes the inverse of the current value, so each tap flips it.
                    checked.writeChecked(!checked.checked)
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The box's own callback writes the value it is given instead of flipping, so it
            // always agrees with what the checkbox reports.
            Checkbox(
                checked = checked.checked,
                onCheckedChange = {
                    checked.writeChecked(it)
                }
            )
            // The label turns red only while checked, as a visible warning that the high score
            // will be deleted as well.
            Text(
                text = "Also delete HIGH SCORE",
                style = MaterialTheme.typography.bodyMedium,
                color = if (checked.checked) {
                    Color.Red.copy(alpha = 0.8f) // Warning color
                } else {
                    // Unchecked falls back to the body style's color, so the label matches the
                    // surrounding dialog text.
                    MaterialTheme.typography.bodyMedium.color
                }
            )
        }
    }
}

/**
 * Single writer for the checkbox state, shared by the row click and the checkbox callback.
 */
private fun MutableState<Boolean>.writeChecked(value: Boolean) {
    checked = value
}

/**
 * Confirm button for the delete-history dialog. It reports whether the high score should also go
 * and then hides the dialog.
 */
@Composable
internal fun ConfirmButton(
    deleteHighScoreChecked: MutableState<Boolean>,
    deleteDialogVisible: MutableState<Boolean>,
    onConfirm: (Boolean) -> Unit
) {
    // `onConfirm` reads `checked` before the dialog flag is lowered, so it receives the choice the
    // user made while the dialog was open.
    TextButton(onClick = {
        onConfirm(deleteHighScoreChecked.checked)
        deleteDialogVisible.flag = false
    }) {
        Text("Confirm Delete")
    }
}

/**
 * Hides the delete dialog without calling anything else, so the checkbox state is left as it was.
 */
@Composable
internal fun CloseDialogButton(deleteDialogVisible: MutableState<Boolean>) {
    TextButton(onClick = { deleteDialogVisible.flag = false }) {
        Text("Cancel")
    }
}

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
    // Personal-best titles are "<NAME>'S HIGH SCORE", or "DRIFTER HIGH SCORE" when the name is
    // blank. History titles use the name as given, or "DRIFTER". The card's default title
    // uppercases it in both cases.
    val resolvedName = if (isPersonalBest) {
        if (playerName.isBlank()) "DRIFTER HIGH SCORE" else playerName.uppercase() + "'S HIGH SCORE"
    } else {
        playerName.ifBlank { "DRIFTER" }
    }
    // The personal best shows the player's current `flagCode`, while a history card shows the flag
    // saved with that replay, falling back to `CountryData.defaultFlagCode` when that is blank.
    val resolvedFlag = if (isPersonalBest) flagCode else replay.flagCode.ifBlank { CountryData.defaultFlagCode }

    UnifiedDriftWordCard(
        title = resolvedName,
        status = "Score: ${replay.score}",
        statusColor = if (isPersonalBest) DriftWordColors.GoldHot else DriftWordColors.GoldBase,
        date = replay.dateLabel,
        onDelete = if (isPersonalBest) null else { { onDelete(replay) } },
        isHighlighted = isPersonalBest,
        avatarContent = { DriftWordAvatarImage(avatarId = resolvedFlag, modifier = Modifier.size(40.dp)) },
        actions = {
            DriftWordActionButton("INSPECT", { onInspect(replay) }, isPrimary = true)
            Spacer(Modifier.width(8.dp))
            DriftWordActionButton("CHALLENGE", { onShare(replay) }, isPrimary = false)
            Spacer(Modifier.width(8.dp))
            DriftWordActionButton("WATCH", { onWatch(replay) }, isPrimary = false)
        }
    )
}

// Game-over panel: time-up title, duel scores or run summary, found-word list and action buttons.
@Composable
fun PlayerGameOverOverlay(
  wordsFound: Int,
  playedWords: List<String>,
  hintsUsed: Int,
  elapsedRealTimeSeconds: Float,
  dictionary: Dictionary,
  onPlayAgain: () -> Unit,
  onBack: () -> Unit,
  onShare: (Boolean) -> Unit,
  onWatchReplay: (() -> Unit)? = null,
  playerName: String = "",
  flagCode: String = "",
  isDuel: Boolean = false,
  isReplay: Boolean = false,
  isSpectator: Boolean = false,
  opponentScore: Int? = null,
  opponentName: String? = null,
  opponentFlagCode: String? = null,
  opponentWords: List<String>? = null,
  opponentHintsUsed: Int? = null,
  perWordBonusSeconds: Float = DEFAULT_PER_WORD_BONUS_SECONDS,
  finalPressureMultiplier: Float? = null,
  boardLayout: BoardLayout? = null,
  modifier: Modifier = Modifier
) {
  // Easy, medium and hard counts for the player's own words, taken apart from the returned
  // `Triple`.
  val (easyCount, mediumCount, hardCount) = getStats(dictionary, playedWords)
  // Null when no opponent words were supplied. That null also hides the difficulty and hint lines
  // in both duel columns, the player's included.
  val opponentStats = opponentWords?.let { getStats(dictionary, it) }

  // Words are trimmed, uppercased and filtered to `WORD_LENGTH`, so partial entries drop out.
  val completedWords = playedWords.map { it.trim().uppercase() }.filter { it.length == WORD_LENGTH }
  // Duplicates are removed after uppercasing, so "crane" and "CRANE " list once, in alphabetical
  // order. The bonus is `perWordBonusSeconds` minus the word's zipf frequency: with 8s and
  // frequency 4.5 a word earns +3.5s, and with frequency 7 it is raised to the 2s floor.
  // `coerceIn` throws if `perWordBonusSeconds` is below 2.
  val uniqueWords = completedWords.distinct().sorted()
  // Each word with its time bonus, clamped between 2s and the per-word maximum
  val wordLines = uniqueWords.map { word ->
    val bonus = (perWordBonusSeconds - dictionary.zipfFrequencyFor(word))
      .coerceIn(2f, perWordBonusSeconds)
    "$word  +${bonus.formatOneDecimal()}s"
  }

  val accentLetter = DriftWordColors.Letter

  // A nearly opaque full-screen backdrop covers the board behind the panel.
  Box(
    modifier = modifier
      .fillMaxSize()
      .background(Color(0xF5061426)),
    contentAlignment = Alignment.Center
  ) {
    // The gradient is built in `drawWithCache`, so the brush is made again only when the cache is
    // rebuilt rather than on every frame. The content is clipped to the 48px chamfered shape and
    // scrolls when it is taller than the screen.
    Column(
            modifier = Modifier
        .padding(horizontal = 24.dp)
        .padding(vertical = 24.dp)
        .fillMaxWidth()
        .drawWithCache {
          val panelBrush = Brush.verticalGradient(listOf(DriftWordColors.GoldDeep.copy(alpha = 0.25f), Color.Black))
          onDrawBehind { drawRect(panelBrush) }
        }
        .clip(HexPanelShape(48f))
        .verticalScroll(rememberScrollState())
        .padding(24.dp, 38.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      Text(
        "TIME UP", 
        style = MaterialTheme.typography.headlineMedium, 
        color = DriftWordColors.GoldWarm, 
        fontWeight = FontWeight.Black, 
        letterSpacing = 2.sp, 
        textAlign = TextAlign.Center
      )

      // The scoreboard needs both `isDuel` and a non-null `opponentScore`. A duel without an
      // opponent score shows the solo summary instead.
      if (isDuel && opponentScore != null) {
        // `wordsFound` is the player's score here. Higher wins, lower loses, equal draws. The
        // player's name is uppercased, but the opponent's name is used as given.
        val resultText = if (wordsFound > opponentScore) {
          val playerResult = playerName.ifBlank { "DRIFTER" }.uppercase()
          "$playerResult WON!"
        } else if (wordsFound < opponentScore) {
          val oppName = opponentName ?: "OPPONENT"
          "$oppName WON!"
        } else {
          "IT'S A DRAW!"
        }
        // Same three-way comparison, so color and text always agree: hot gold for a win, red for a
        // loss, white for a draw.
        val resultColor = if (wordsFound > opponentScore) {
          DriftWordColors.GoldHot
        } else if (wordsFound < opponentScore) {
          Color(0xFFFF4444)
        } else {
          Color.White
        }

        Text(
          text = resultText,
          color = resultColor,
          fontSize = 32.sp,
          fontWeight = FontWeight.Black,
          textAlign = TextAlign.Center,
          style = TextStyle(
            shadow = Shadow(
              color = resultColor.copy(alpha = 0.5f),
              blurRadius = 16f
            )
          )
        )

        Row(
          modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
          horizontalArrangement = Arrangement.SpaceEvenly,
          verticalAlignment = Alignment.CenterVertically
        ) {
          // opponentDisplayName and playerDisplayName are the two names with their fallbacks. The
          // columns below choose between them by isReplay.
          val opponentDisplayName = opponentName ?: "OPPONENT"
          // Both names are resolved once so each column can pick one by `isReplay`.
          val playerDisplayName = playerName.ifBlank { "DRIFTER" }

          // Left column: the opponent in a live duel, the player in a replay.
          Column(
            verticalArrangement = Arrangement.Top, 
            horizontalAlignment = Alignment.CenterHorizontally
          ) {
            // Live duel: opponent on the left, falling back to the avatar id "US" when they have
            // no flag. Replay: the player's own flag.
            val p1Flag = if (isReplay) { flagCode } else { opponentFlagCode ?: "US" }
            DriftWordAvatarImage(
              avatarId = p1Flag,
              modifier = Modifier.size(48.dp)
            )
            Spacer(Modifier.height(4.dp))
            // The name, score and stats in this column switch sides together on `isReplay`, so one
            // side never mixes data from both players.
            val p1Name = if (isReplay) { playerDisplayName } else { opponentDisplayName }
            Text(p1Name.uppercase(), fontSize = 14.sp, fontWeight = FontWeight.Black, color = Color.White.copy(alpha = 0.6f))
            Text(
              "${if (isReplay) { wordsFound } else { opponentScore }}", 
              fontSize = 42.sp, 
              fontWeight = FontWeight.Black, 
              color = Color.White
            )

            // Difficulty lines need `opponentStats` even on the player's side. The opponent's hint
            // line also needs `opponentHintsUsed`.
            if (opponentStats != null) {
              if (isReplay) {
                 Text("E:${easyCount} M:${mediumCount} H:${hardCount}", fontSize = 10.sp, color = Color.White.copy(alpha = 0.5f))
                 Text("Hints: ${hintsUsed}", fontSize = 10.sp, color = Color.White.copy(alpha = 0.4f))
              } else {
                 Text("E:${opponentStats.first} M:${opponentStats.second} H:${opponentStats.third}", fontSize = 10.sp, color = Color.White.copy(alpha = 0.5f))
                 if (opponentHintsUsed != null) {
                   Text("Hints: ${opponentHintsUsed}", fontSize = 10.sp, color = Color.White.copy(alpha = 0.4f))
                 }
              }
            }
          }

          Text(
            "VS", 
            fontSize = 20.sp, 
            fontWeight = FontWeight.Black, 
            color = DriftWordColors.GoldBase.copy(alpha = 0.4f)
          )

          // Right column: the player in a live duel, the opponent in a replay.
          Column(
            verticalArrangement = Arrangement.Top, 
            horizontalAlignment = Alignment.CenterHorizontally
          ) {
            // Mirror of the left column: the player in a live duel, the opponent (or "US") in a
            // replay.
            val p2Flag = if (isReplay) { opponentFlagCode ?: "US" } else { flagCode }
            DriftWordAvatarImage(
              avatarId = p2Flag,
              modifier = Modifier.size(48.dp)
            )
            Spacer(Modifier.height(4.dp))
            // The same name fallbacks as the left column, applied to the other player.
            val p2Name = if (isReplay) { opponentName ?: "OPPONENT" } else { playerName.ifBlank { "DRIFTER" } }
            Text(p2Name.uppercase(), fontSize = 14.sp, fontWeight = FontWeight.Black, color = Color.White.copy(alpha = 0.6f))
            // For a replay this prints `opponentScore`, which the enclosing check guarantees is
            // not null.
            Text(
              "${if (isReplay) { opponentScore } else { wordsFound }}", 
              fontSize = 42.sp, 
              fontWeight = FontWeight.Black, 
              color = Color.White
            )

            // The same rule as the left column: no opponent words means no stat lines on this side
            // either.
            if (opponentStats != null) {
              if (isReplay) {
                 Text("E:${opponentStats.first} M:${opponentStats.second} H:${opponentStats.third}", fontSize = 10.sp, color = Color.White.copy(alpha = 0.5f))
                 if (opponentHintsUsed != null) {
                   Text("Hints: ${opponentHintsUsed}", fontSize = 10.sp, color = Color.White.copy(alpha = 0.4f))
                 }
              } else {
                 Text("E:${easyCount} M:${mediumCount} H:${hardCount}", fontSize = 10.sp, color = Color.White.copy(alpha = 0.5f))
                 Text("Hints: ${hintsUsed}", fontSize = 10.sp, color = Color.White.copy(alpha = 0.4f))
              }
            }
          }
        }
      } else {
        // Solo summary: avatar, words found, hints used, run time and, when given, the final
        // time-pressure multiplier, in a 12px chamfered box.
        Column(
          modifier = Modifier
            .fillMaxWidth()
            .background(Color(0x22000000), HexPanelShape(12f))
            .border(1.dp, DriftWordColors.GoldBase.copy(alpha = 0.15f), HexPanelShape(12f))
            .padding(14.dp),
          verticalArrangement = Arrangement.spacedBy(6.dp),
          horizontalAlignment = Alignment.CenterHorizontally
        ) {
          DriftWordAvatarImage(
            avatarId = flagCode,
            modifier = Modifier.size(64.dp)
          )
          Spacer(Modifier.height(4.dp))
          Text(
            "Words found: $wordsFound", 
            color = accentLetter, 
            fontWeight = FontWeight.Black, 
            textAlign = TextAlign.Center
          )
          Text(
            "Hints used: $hintsUsed", 
            color = accentLetter.copy(alpha = 0.85f), 
            fontSize = 13.sp, 
            fontWeight = FontWeight.Bold, 
            textAlign = TextAlign.Center
          )
          Text(
            "Run time: ${elapsedRealTimeSeconds.formatOneDecimal()}s", 
            textAlign = TextAlign.Center, 
            style = MaterialTheme.typography.bodyLarge.copy(
              brush = Brush.verticalGradient(listOf(DriftWordColors.GoldWarm, DriftWordColors.GoldBase, DriftWordColors.GoldDeep)), 
              fontWeight = FontWeight.ExtraBold
            )
          )
          
          // The pressure line appears only when the caller supplies a multiplier.
          if (finalPressureMultiplier != null) {
            Text(
              "Time Pressure: ${finalPressureMultiplier.formatOneDecimal()}x", 
              color = DriftWordColors.GoldWarm.copy(alpha = 0.85f), 
              fontSize = 13.sp, 
              fontWeight = FontWeight.Bold, 
              textAlign = TextAlign.Center
            )
          }
        }
      }

      // The word list sits in a fixed 110dp box with its own scroll, so a long list scrolls inside
      // the box instead of stretching the panel. The fixed height also lets it scroll inside the
      // panel's outer scroll.
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .height(110.dp)
          .background(Color(0x33000000), RoundedCornerShape(8.dp))
          .border(1.dp, DriftWordColors.GoldBase.copy(alpha = 0.2f), RoundedCornerShape(8.dp))
          .padding(8.dp),
        contentAlignment = Alignment.TopStart
      ) {
        // An empty word list joins to an empty string, which `ifBlank` replaces with "No words
        // found".
        Text(
          text = wordLines.joinToString("\n").ifBlank { "No words found" },
          modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
          color = Color(0xFFEFE6C8).copy(alpha = 0.9f),
          fontSize = 14.sp,
          fontWeight = FontWeight.Medium,
          textAlign = TextAlign.Center
        )
      }

      Spacer(Modifier.height(8.dp))

      // Calls `onShare(false)`. In a duel that is not spectated, the label names the opponent, for
      // example "REPLAY OPPONENT" when no name is known; otherwise it is just "REPLAY".
      Button(
        onClick = { onShare(false) },
        modifier = Modifier.fillMaxWidth().height(52.dp), 
        shape = HexPanelShape(12f), 
        colors = ButtonDefaults.buttonColors(containerColor = DriftWordColors.GoldDeep, contentColor = Color.White),
        border = BorderStroke(1.dp, DriftWordColors.GoldHot.copy(alpha = 0.3f))
      ) { 
        val btnLabel = if (!isSpectator && isDuel) {
          val opp = opponentName ?: "OPPONENT"
          "REPLAY $opp"
        } else {
          "REPLAY"
        }
        Text(btnLabel, fontWeight = FontWeight.Black) 
      }

      // PLAY AGAIN is always shown and simply calls `onPlayAgain`.
      Button(
        onClick = onPlayAgain,
        modifier = Modifier.fillMaxWidth().height(52.dp), 
        shape = HexPanelShape(12f), 
        colors = ButtonDefaults.buttonColors(containerColor = DriftWordColors.GoldBase, contentColor = Color.White),
        border = BorderStroke(1.dp, DriftWordColors.GoldWarm.copy(alpha = 0.3f))
      ) { Text("PLAY AGAIN", fontWeight = FontWeight.Black) }

      // The watch button appears only when the caller supplies `onWatchReplay`.
      if (onWatchReplay != null) {
        Button(
          onClick = onWatchReplay,
          modifier = Modifier.fillMaxWidth().height(52.dp), 
          shape = HexPanelShape(12f), 
          colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF324157), contentColor = Color.White.copy(alpha = 0.9f)),
          border = BorderStroke(1.dp, Color.White.copy(alpha = 0.1f))
        ) { Text("WATCH REPLAY", fontWeight = FontWeight.Black) }
      }

      // Only duels get SHARE REPORT, which calls `onShare(true)`. That flag is the only difference
      // from the REPLAY button's call.
      if (isDuel) {
        Button(
          onClick = { onShare(true) },
          modifier = Modifier.fillMaxWidth().height(52.dp), 
          shape = HexPanelShape(12f), 
          colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A5BB1), contentColor = Color.White),
          border = BorderStroke(1.dp, Color.White.copy(alpha = 0.2f))
        ) { Text("SHARE REPORT", fontWeight = FontWeight.Black) }
      }
      
      Spacer(Modifier.height(16.dp))
    }
  }
}

/**
 * Full-width message on a hex tile. The 12px-chamfer fill and outline come from `hexTile`, and the
 * text is centered across the whole width.
 */
@Composable
fun MessageOverlay(message: String, modifier: Modifier = Modifier) {
  Box(
    modifier = modifier
      .fillMaxWidth()
      .hexTile(12f)
      .padding(12.dp)
  ) {
    Text(message, color = DriftWordColors.Letter, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
  }
}

/**
 * Stat strip with easy, medium and hard counts and hints used, placed on a gold horizontal
 * gradient with a crisp shadow 2dp below it. The shadow is painted by `drawHalo` before the
 * gradient background, so it sits underneath the strip.
 */
@Composable
private fun GameOverStats(
  easyCount: Int,
  mediumCount: Int,
  hardCount: Int,
  hintsUsed: Int
) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .drawHalo(cornerRadiusDp = 8f, blurRadiusDp = 4f, offsetDp = Pair(0f, 2f)) {
        // Overrides the 4dp halo blur with 0 and sets 35% black, so `drawRect` paints a sharp
        // offset shadow instead of a soft glow.
        undertone(alpha = 0.35f, blurRadiusDp = 0f)
        drawRect()
      }
      .background(Brush.horizontalGradient(listOf(DriftWordColors.GoldDeep, DriftWordColors.GoldBase)), RoundedCornerShape(8.dp))
      .padding(8.dp),
    horizontalArrangement = Arrangement.SpaceEvenly,
    verticalAlignment = Alignment.CenterVertically
  ) {
    StatItem("E", easyCount)
    StatItem("M", mediumCount)
    StatItem("H", hardCount)
    // The count shown under "LESS HINTS" is the raw `hintsUsed`.
    StatItem("LESS HINTS", hintsUsed)
  }
}

/** A panel outline with all four corners cut at 45 degrees by [chamfer] pixels, as in gameOverBorder. */
fun HexPanelShape(chamfer: Float): Shape = CutCornerShape(chamfer)

/** A stone hex tile behind the content: hex fill inside a faint gold outline, cut by [chamfer] pixels. */
fun Modifier.hexTile(chamfer: Float): Modifier = this
    .background(DriftWordColors.HexFill, HexPanelShape(chamfer))
    .border(1.dp, DriftWordColors.GoldBase.copy(alpha = 0.3f), HexPanelShape(chamfer))

/**
 * The drawing calls offered inside [drawHalo]. The tone starts as opaque black with the halo's own
 * blur; undertone replaces both, and drawRect paints the element's rounded rectangle at the halo
 * offset in the current tone.
 */
class HaloScope internal constructor(
    private val drawScope: DrawScope,
    private val cornerRadiusPx: Float,
    private val offset: Offset,
    private var blurRadiusPx: Float,
) {
    // Opaque black until `undertone` changes it. It is read each time `drawRect` runs.
    private var tone = Color.Black

    // The dp blur is turned into pixels with the draw scope's density, the same way `drawHalo`
    // turns its starting blur into pixels.
    fun undertone(alpha: Float, blurRadiusDp: Float) {
        tone = Color.Black.copy(alpha = alpha)
        blurRadiusPx = with(drawScope) { blurRadiusDp.dp.toPx() }
    }

    // Paints straight onto the canvas, because a blur mask filter can only be set on the framework
    // `Paint`.
    fun drawRect() = drawScope.drawIntoCanvas { canvas ->
        val paint = Paint().apply { color = tone }
        // A zero blur draws a crisp rectangle; BlurMaskFilter rejects a radius of 0.
        if (blurRadiusPx > 0f) {
            // `NORMAL` blurs both inside and outside the rectangle's edge, which softens the whole
            // shape.
            paint.asFrameworkPaint().maskFilter = BlurMaskFilter(blurRadiusPx, BlurMaskFilter.Blur.NORMAL)
        }
        // The rectangle matches the element's current size, so the halo is the element's own
        // outline moved by `offset`. With the strip's (0, 2dp) it peeks out only along the bottom
        // edge.
        val size = drawScope.size
        canvas.drawRoundRect(
            offset.x, offset.y, offset.x + size.width, offset.y + size.height,
            cornerRadiusPx, cornerRadiusPx, paint
        )
    }
}

/** Draws [block] behind the element, with dp sizes turned into pixels for the [HaloScope]. */
fun Modifier.drawHalo(
    cornerRadiusDp: Float,
    blurRadiusDp: Float,
    offsetDp: Pair<Float, Float>,
    block: HaloScope.() -> Unit,
): Modifier = drawBehind {
    // A new `HaloScope` is made on every draw pass, so a tone or blur set by `block` never carries
    // over to the next frame or to another element.
    HaloScope(
        drawScope = this,
        cornerRadiusPx = cornerRadiusDp.dp.toPx(),
        offset = Offset(offsetDp.first.dp.toPx(), offsetDp.second.dp.toPx()),
        blurRadiusPx = blurRadiusDp.dp.toPx(),
    ).block()
}

/** One count of the game-over stat strip: the number above its short label. */
@Composable
private fun StatItem(label: String, value: Int) {
    // Number above label, centered on each other so each item reads as one column in a
    // `SpaceEvenly` row.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("$value", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
        Text(label, color = Color.White.copy(alpha = 0.7f), fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    }
}

/**
 * Counts a word list by difficulty with the same trim, uppercase and `WORD_LENGTH` filter as the
 * overlay's list, but without removing duplicates, so a word played twice counts twice. UNKNOWN
 * rarity counts as hard. For example ["crane", "CRANE", "ab"] keeps two entries, both counted
 * under the rarity of "CRANE". Each word is looked up up to three times.
 */
private fun getStats(dictionary: Dictionary, list: List<String>): Triple<Int, Int, Int> {
    val fiveLetterWords = list.map { it.trim().uppercase() }.filter { it.length == WORD_LENGTH }
    val e = fiveLetterWords.count { dictionary.rarityFor(it) == WordRarity.EASY }
    val m = fiveLetterWords.count { dictionary.rarityFor(it) == WordRarity.MID }
    val h = fiveLetterWords.count {
        val r = dictionary.rarityFor(it)
        r == WordRarity.HARD || r == WordRarity.UNKNOWN
    }
    return Triple(e, m, h)
}

/**
 * Label for a share or reply button. `isShare` takes precedence over `isReply`. The whole reply
 * string is uppercased after building, so the opponent's name comes out uppercased, or "OPPONENT"
 * when it is null.
 */
@Composable
private fun RowScope.gameOverShareLabel(isShare: Boolean, isReply: Boolean, opponentName: String?) {
    val label = if (isShare) {
        "SHARE MATCH"
    } else if (isReply) {
        "REPLY TO ${opponentName ?: "OPPONENT"}".uppercase()
    } else {
        "SEND MATCH"
    }
    // A 1sp spacing value, passed as letter spacing.
    val font = 1.sp
    Text(text = label, fontWeight = FontWeight.Black, letterSpacing = font)
}

/**
 * Calls the callback with false.
 */
private fun reportFalse(callback: (Boolean) -> Unit) {
    callback(false)
}

/**
 * Calls the callback with true.
 */
private fun reportTrue(callback: (Boolean) -> Unit) {
    callback(true)
}

// Panel outline with cut corners, filled and stroked in gold, plus two accent bars.
private fun gameOverBorder(scope: CacheDrawScope): DrawResult {
    // The corner cut in pixels, the same 48 that the overlay passes to `HexPanelShape`.
    val chamfer = 48f
    val w = scope.size.width
    val h = scope.size.height
    // Built once per cache pass, outside `onDrawBehind`, so each frame redraws the same path. For
    // a 300 × 200 panel the corners are (48,0), (252,0), (300,48), (300,152), (252,200), (48,200),
    // (0,152) and (0,48).
    val borderPath = Path().apply {
        // `y` holds first the top edge and then the lower chamfer height, `h - chamfer`, which
        // both bottom corners reuse.
        var y = 0f
        moveTo(chamfer, y)
        lineTo(w - chamfer, y)
        lineTo(w, chamfer)
        y = h - chamfer
        lineTo(w, y)
        lineTo(w - chamfer, h)
        lineTo(chamfer, h)
        lineTo(0f, y)
        lineTo(0f, chamfer)
        close()
    }
    return scope.onDrawBehind {
        // Fill first, then stroke, so the gold outline is drawn on top of the fill. The miter join
        // keeps the eight corners sharp.
        drawPath(borderPath, Color(0xFF0C254D))
        drawPath(
            borderPath,
            DriftWordColors.GoldBase,
            style = Stroke(width = 2.dp.toPx(), join = StrokeJoin.Miter)
        )
        // Two 70 × 5 px accent bars centered on the width: the top one starts 12px down, and the
        // bottom one starts 18px above the bottom edge.
        drawRect(
            DriftWordColors.GoldBase.copy(alpha = 0.35f),
            topLeft = Offset((size.width / 2f) - 35f, 12f),
            size = Size(70f, 5f)
        )
        drawRect(
            DriftWordColors.GoldBase.copy(alpha = 0.35f),
            topLeft = Offset((size.width / 2f) - 35f, size.height - 18f),
            size = Size(70f, 5f)
        )
    }
}

/**
 * Trophy screen for the best run. It shows a hero card with avatar, name line, score, WATCH and
 * SHARE, a performance card with four stats, and a bottom VIEW WORDS button that opens a dialog
 * listing every word. Only the dialog's visibility is held here; everything else comes from
 * `stats`.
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
    var showWordDetailsDialog by remember { mutableStateOf(false) }

    // The dialog sits at the top of the function but shows over the screen. Both OK and a dismiss
    // tap close it.
    if (showWordDetailsDialog) {
        AlertDialog(
            onDismissRequest = { showWordDetailsDialog = false },
            confirmButton = {
                androidx.compose.material3.Button(
                    onClick = { showWordDetailsDialog = false },
                    colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                        containerColor = DriftWordColors.GoldBase,
                        contentColor = DriftWordColors.GoldDeep,
                    )
                ) { Text("OK", fontWeight = FontWeight.Bold) }
            },
            title = { Text("WORDS", color = DriftWordColors.GoldHot, fontWeight = FontWeight.Black) },
            text = {
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // `LazyColumn` composes only the visible rows, so a long word list does not
                    // compose every row at once.
                    items(stats.words) { word ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(word, color = DriftWordColors.TextPrimary, fontWeight = FontWeight.Bold,
                                modifier = Modifier.weight(1f), fontSize = 14.sp)
                            // Each word's letter count, in the right column.
                            Text(word.length.toString(), color = DriftWordColors.TextMuted, fontSize = 12.sp)
                        }
                    }
                }
            },
            containerColor = Color(0xFF1A2A40),
        )
    }

    // `fillMaxSize` gives the column a bounded height, which the weighted spacer below needs in
    // order to push the button down.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DriftWordColors.Background)
            .padding(horizontal = 20.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text("TROPHY CABINET", color = DriftWordColors.GoldBase.copy(alpha = 0.6f),
                    fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
                Text("HIGH SCORE", color = DriftWordColors.GoldHot, fontSize = 26.sp,
                    fontWeight = FontWeight.Black)
            }
        }

        Box(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp))
                .background(Brush.verticalGradient(listOf(
                    Color(0xFF1A2A40),
                    Color(0xFF0C1626)
                )))
                .border(2.dp, DriftWordColors.GoldBase.copy(alpha = 0.3f), RoundedCornerShape(24.dp))
                .padding(horizontal = 24.dp, vertical = 20.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                DriftWordAvatarImage(flagCode, Modifier.size(72.dp))
                Spacer(Modifier.height(8.dp))
                // A blank name gives "DRIFTER'S LEGACY"; otherwise the uppercased name followed by
                // "'S RECORD".
                Text(
                    if (playerName.isBlank()) "DRIFTER'S LEGACY" else "${playerName.uppercase()}'S RECORD",
                    color = DriftWordColors.GoldWarm,
                    fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.5.sp,
                )
                Text(
                    "${stats.score}",
                    style = TextStyle(
                        brush = Brush.verticalGradient(listOf(DriftWordColors.GoldHot, DriftWordColors.GoldBase)),
                        fontSize = 72.sp, fontWeight = FontWeight.Black,
                        shadow = androidx.compose.ui.graphics.Shadow(
                            color = DriftWordColors.GoldDeep.copy(alpha = 0.5f),
                            offset = Offset(0f, 6f), blurRadius = 10f
                        )
                    )
                )
                Text("ALL-TIME HIGH SCORE", color = DriftWordColors.GoldBase.copy(alpha = 0.5f),
                    fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)

                Spacer(Modifier.height(16.dp))

                // ACTION BUTTONS
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The 36dp height here comes before the button's own 30dp in the modifier
                    // chain and wins, so these buttons stand 36dp tall and 100dp wide.
                    DriftWordActionButton(
                        text = "WATCH",
                        onClick = onWatch,
                        isPrimary = true,
                        modifier = Modifier.height(36.dp).width(100.dp)
                    )
                    Spacer(Modifier.width(12.dp))
                    DriftWordActionButton(
                        text = "SHARE",
                        onClick = onShare,
                        isPrimary = false,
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
                Text("Longest Word:", color = DriftWordColors.TextMuted, fontSize = 13.sp)
                // A null longest word shows as an empty value rather than the text "null".
                Text(
                    stats.longestWord.orEmpty(),
                    color = DriftWordColors.TextPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("Longest Streak:", color = DriftWordColors.TextMuted, fontSize = 13.sp)
                // The streak is printed as a bare number.
                Text(
                    stats.longestStreak.toString(),
                    color = DriftWordColors.TextPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("Golden Words:", color = DriftWordColors.TextMuted, fontSize = 13.sp)
                // Golden words are `seededCount`, drawn in hot gold to stand out.
                Text(
                    stats.seededCount.toString(),
                    color = DriftWordColors.GoldHot,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("Bonus Time Earned:", color = DriftWordColors.TextMuted, fontSize = 13.sp)
                // `Locale.US` keeps a dot as the decimal separator on every device. A total of
                // 12.34 shows as "+12.3s".
                Text(
                    String.format(Locale.US, "+%.1fs", stats.totalBonusSeconds),
                    color = DriftWordColors.TextPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp
                )
            }
        }

        // Takes all leftover height so VIEW WORDS sits at the bottom of the screen.
        Spacer(Modifier.weight(1f))

        // Full width and 48dp tall; the bottom padding is inside that height, because it comes
        // after `height` in the chain.
        DriftWordActionButton(
            "VIEW WORDS",
            onClick = { showWordDetailsDialog = true },
            isPrimary = false,
            modifier = Modifier.fillMaxWidth().height(48.dp).padding(bottom = 8.dp)
        )
        Spacer(Modifier.height(16.dp))
    }
}

// Top-level functions for the game screen chrome: the personal best view,
// its word chips and close control, and the trophy stat card with its stat
// rows.
@Composable
private fun PersonalBestStats(stats: DriftWordReplayProtocol.ReplayStats) {
    // Caps the word area at 400dp. The `FlowRow` inside scrolls when the chips need more room.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 400.dp)
    ) {
        // Chips wrap onto new lines and are centered on each line.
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

/**
 * Closes the personal-best view by lowering its flag.
 */
@Composable
private fun PersonalBestCloseButton(state: MutableState<Boolean>) {
    TextButton(
        onClick = { dismissPersonalBest(state) }
    ) {
        Text("Close", color = DriftWordColors.TextMuted, fontSize = 12.sp)
    }
}

/** A trophy stat row: muted label on the left, the value on the right with an optional detail line under it. */
@Composable
private fun StatRowItem(label: String, value: String, detail: String? = null, color: Color = DriftWordColors.TextPrimary) {
    // The label gets a trailing colon. The value and optional detail are right-aligned in a
    // column, so a detail line appears directly under its value.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text("$label:", color = DriftWordColors.TextMuted, fontSize = 13.sp)
        Column(horizontalAlignment = Alignment.End) {
            Text(value, color = color, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            if (detail != null) {
                Text(detail, color = DriftWordColors.TextMuted, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Titled stat card. The title is uppercased with `Locale.ROOT`, so the result does not depend on
 * the device language. `content` runs in the card's `ColumnScope`, below a 12dp gap.
 */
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

/**
 * The standard trophy rows: word count, duration, bonus time, golden words and, when present, the
 * rarest word.
 */
@Composable
private fun ColumnScope.TrophyStatRows(stats: DriftWordReplayProtocol.ReplayStats) {
    StatRowItem("Words Found", "${stats.words.size}")
    // Both times use one decimal with a US decimal point; bonus time also gets a leading "+".
    StatRowItem("Duration", String.format(Locale.US, "%.1fs", stats.durationSeconds))
    StatRowItem("Bonus Time Earned", String.format(Locale.US, "+%.1fs", stats.totalBonusSeconds), color = DriftWordColors.GoldWarm)
    StatRowItem("Golden Words", "${stats.seededCount}", color = DriftWordColors.GoldHot)

    // `rarestWord` is taken apart into word and complexity. The row is skipped when it is null,
    // and complexity shows with two decimals.
    stats.rarestWord?.let { (word, complexity) ->
        StatRowItem("Rarest Word", word, "Complexity: ${String.format(Locale.US, "%.2f", complexity)}")
    }
}

@Composable
private fun PersonalBestWordChips(stats: DriftWordReplayProtocol.ReplayStats) {
    // One rounded translucent chip per word, in the order of `stats.words`. The outer padding
    // spaces the chips, and the inner padding pads the text inside each chip's background.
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

/**
 * Reads the personal-best visibility flag.
 */
private fun readPersonalBestFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Single writer for the personal-best flag, shared by `openPersonalBest` and
 * `dismissPersonalBest`.
 */
private fun setPersonalBestFlag(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

/**
 * Hides the personal-best view.
 */
private fun dismissPersonalBest(state: MutableState<Boolean>) {
    setPersonalBestFlag(state, false)
}

/**
 * Shows the personal-best view.
 */
private fun openPersonalBest(state: MutableState<Boolean>) {
    setPersonalBestFlag(state, true)
}
