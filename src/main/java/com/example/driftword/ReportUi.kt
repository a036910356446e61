/*
 * Builds the end-of-run debug summary screen, a full-screen viewer for a prebuilt text report, and
 * a plain-text run report string. GameOverOverlay is a dimmed backdrop holding a scrollable card:
 * HexLaneHeader labels each section and HexActionButton draws each hexagon-shaped button. Every
 * value the overlay shows comes in as a parameter, and it keeps no state of its own apart from
 * scroll position. The share button encodes a replay with DriftWordReplayProtocol.encodeReplay and
 * passes the score and message to onShare. The other buttons only forward to caller callbacks.
 * formatOneDecimal and formatPercent format numbers the same way for the screen and for the text
 * report.
 */
package com.example.driftword

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Padding is applied twice. The vertical 4dp before background leaves a gap outside the tinted
 * band, and the padding after background insets the text inside the band. The text is uppercased,
 * so callers can pass any case.
 */
@Composable
fun HexLaneHeader(text: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(DriftWordColors.GoldDeep.copy(alpha = 0.15f))
            .padding(horizontal = 12.dp, vertical = 4.dp)
    ) {
        Text(
            text = text.uppercase(),
            color = DriftWordColors.GoldWarm,
            fontSize = 12.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp
        )
    }
}

/**
 * Declared on RowScope so it can call weight(1f), which splits a row's width equally among its
 * buttons. A button alone in a row fills the whole width.
 */
@Composable
private fun RowScope.HexActionButton(
    text: String,
    onClick: () -> Unit,
    containerColor: Color,
    contentColor: Color,
    modifier: Modifier = Modifier,
    isTall: Boolean = false
) {
    Box(
        modifier = modifier
            .weight(1f)
            .height(if (isTall) 56.dp else 48.dp)
            .clickable(onClick = onClick)
            .drawBehind {
                // Elongated hexagon: pointed left and right ends
                val w = size.width
                val h = size.height
                // Each pointed end reaches 0.35 of the height inward. For a 48dp button that is
                // 16.8dp per side, and for the 56dp tall one it is 19.6dp. The box must be wider
                // than twice this value, or the top and bottom edges would cross.
                val side = 0.35f * h
                // The path starts at the left end of the flat top edge. It runs along the top, out
                // to the right point at mid-height, back along the bottom, out to the left point,
                // and closes.
                val path = Path().apply {
                    moveTo(side, 0f)
                    lineTo(w - side, 0f)
                    lineTo(w, 0.5f * h)
                    lineTo(w - side, h)
                    lineTo(side, h)
                    lineTo(0f, 0.5f * h)
                    close()
                }
                // The fill is drawn before the outline so the translucent stroke sits on top of
                // it. The 2dp stroke is centred on the path, so half of its width lies outside the
                // filled shape.
                drawPath(path, color = containerColor)
                drawPath(path, color = DriftWordColors.GoldWarm.copy(alpha = 0.25f), style = Stroke(width = 2.dp.toPx()))
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text.uppercase(),
            color = contentColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Nearly every parameter has a default, so callers can pass only what they have. dictionary has no
 * default because the share action reads its fingerprint. telemetryReport may be null, and then
 * its section is skipped.
 */
@Composable
fun GameOverOverlay(
    onPlayAgain: () -> Unit, onBack: () -> Unit,
    modifier: Modifier = Modifier,
    wordsFound: Int = 0, seededWordsFound: Int = 0, nonSeededWordsFound: Int = 0,
    seededWordsFoundList: List<String> = emptyList(), nonSeededWordsFoundList: List<String> = emptyList(),
    playedWordTimeline: List<PlayedWordReportEntry> = emptyList(),
    hintsBanked: Int = 0, hintsUsed: Int = 0, hintsEarned: Int = 0,
    paceMultiplier: Float = 1f, elapsedRealTimeSeconds: Float = 0f,
    regenReports: List<RegenReportEntry> = emptyList(),
    telemetryReport: RunTelemetryReport? = null,
    deviceLabel: String = "", dictionary: Dictionary,
    telemetryLogStatus: String = "",
    onCopyLog: () -> Unit = {}, onExportLog: () -> Unit = {}, onClearLog: () -> Unit = {},
    onShare: (Int, String) -> Unit = { _, _ -> },
    isDuel: Boolean = false, isReplay: Boolean = false,
    initialSeed: Long = 0L,
    replayEvents: List<ReplayEvent> = emptyList(),
    boardLayout: BoardLayout? = null
) {
    // Covers the whole screen behind the card with a translucent dark layer and centres the card.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xDD000000)),
        contentAlignment = Alignment.Center
    ) {
        // The card is 90% of the screen width. verticalScroll comes after padding, so the 16dp
        // inset stays fixed while the content scrolls inside it.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .background(Color(0xFF0C1A2E))
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("DEBUG RUN SUMMARY", color = DriftWordColors.GoldWarm, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(12.dp))
            
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                HexLaneHeader("Game Stats")
                Text("Words: $wordsFound (S:$seededWordsFound, N:$nonSeededWordsFound)", color = DriftWordColors.Letter)
                Text("Hints: $hintsUsed used / $hintsEarned earned / $hintsBanked banked", color = DriftWordColors.Letter)
                // Both values go through formatOneDecimal, so an elapsed time of 73.46f shows as
                // "73.5s".
                Text("Time: ${formatOneDecimal(elapsedRealTimeSeconds)}s (Pace: ${formatOneDecimal(paceMultiplier)}x)", color = DriftWordColors.Letter)
                
                // This section appears only when a report was passed. The null check also lets the
                // fields below be read directly.
                if (telemetryReport != null) {
                    HexLaneHeader("Telemetry")
                    // Fractions are shown as whole percentages, so a timerAverageFraction of 0.42f
                    // reads "42%".
                    Text("Timer Avg: ${formatPercent(telemetryReport.timerAverageFraction)} (Min: ${formatPercent(telemetryReport.timerMinFraction)})", color = DriftWordColors.Letter)
                    Text("Pressure Max: ${formatOneDecimal(telemetryReport.maxPressure)}x", color = DriftWordColors.Letter)
                    Text("Word Gap Avg: ${formatOneDecimal(telemetryReport.wordGapAverageSeconds)}s", color = DriftWordColors.Letter)
                }

                HexLaneHeader("Replay Recorder (Debug)")
                Column(horizontalAlignment = Alignment.Start) {
                    Text("Initial Seed: $initialSeed", color = DriftWordColors.Letter, fontWeight = FontWeight.Bold)
                    Text("Events: ${replayEvents.size}", color = DriftWordColors.Letter, fontWeight = FontWeight.Black)
                }
                
                Spacer(Modifier.height(6.dp))
                // An empty or whitespace-only status shows the default text instead.
                Text(
                    text = telemetryLogStatus.ifBlank { "Telemetry log ready" },
                    modifier = Modifier.fillMaxWidth(),
                    color = DriftWordColors.Letter,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                
                // Row 1
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The replay message is built only when the button is tapped, not during
                    // composition. Its intent is RESPONSE in a duel and CHALLENGE otherwise. The
                    // fixed literals are passed as they stand. wordsFound goes both into the
                    // message and to onShare as its first argument.
                    HexActionButton(
                        text = if (isDuel) "SHARE RESULT" else "SHARE",
                        onClick = {
                            val message = DriftWordReplayProtocol.encodeReplay(
                                initialSeed,
                                dictionary.fingerprint,
                                replayEvents,
                                "DEBUG",
                                "debug_id",
                                "US",
                                wordsFound,
                                if (isDuel) DriftWordReplayProtocol.ReplayIntent.RESPONSE else DriftWordReplayProtocol.ReplayIntent.CHALLENGE,
                            )
                            onShare(wordsFound, message)
                        },
                        containerColor = DriftWordColors.GoldDeep,
                        contentColor = Color(0xFF1A1A1A)
                    )
                    // COPY, EXPORT and CLEAR only call their callbacks. The only feedback this
                    // overlay shows for them is the telemetryLogStatus text above.
                    HexActionButton(
                        text = "COPY",
                        onClick = onCopyLog,
                        containerColor = DriftWordColors.HexFill,
                        contentColor = DriftWordColors.Letter
                    )
                }

                // Row 2
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    HexActionButton(
                        text = "EXPORT",
                        onClick = onExportLog,
                        containerColor = DriftWordColors.HexFill,
                        contentColor = DriftWordColors.Letter
                    )
                    HexActionButton(
                        text = "CLEAR",
                        onClick = onClearLog,
                        containerColor = DriftWordColors.HexFillDark,
                        contentColor = DriftWordColors.Letter
                    )
                }
            }

            // Row 3
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This row sits outside the inner Column, so the 8dp spacing and start alignment
                // don't apply to it. Only the label changes for a replay; the same onPlayAgain
                // runs in both cases.
                HexActionButton(
                    text = if (isReplay) "WATCH AGAIN" else "PLAY AGAIN",
                    onClick = onPlayAgain,
                    containerColor = Color(0xFFA6781E),
                    contentColor = DriftWordColors.Letter,
                    isTall = true
                )
            }
        }
    }
}

/**
 * Tapping the backdrop or the CLOSE text both call onClose.
 */
@Composable
fun CompactDebugReportOverlay(
    title: String, report: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xEE000000))
            .clickable(onClick = onClose),
        contentAlignment = Alignment.Center
    ) {
        // The card takes a fixed 90% of the width and 80% of the height, so the report pane gets a
        // bounded area whatever the report length.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .fillMaxHeight(0.8f)
                .background(Color(0xFF0C1A2E))
                .padding(16.dp)
                .clickable(enabled = false, onClick = {}),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(title, color = DriftWordColors.GoldWarm, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
                Text("CLOSE", modifier = Modifier.clickable(onClick = onClose), color = DriftWordColors.GoldBase, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(12.dp))
            // weight(1f) gives the pane all the height left after the title row and spacer. Long
            // reports therefore scroll inside this pane while the title and CLOSE stay in place.
            Box(Modifier.weight(1f).fillMaxWidth().background(Color.Black.copy(alpha = 0.3f)).padding(8.dp)) {
                // A monospace font keeps the columns and the underline rows of the report text
                // lined up.
                Text(
                    text = report,
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}

/**
 * Assembles the report as titled sections separated by blank lines. Unlike the overlay, it needs a
 * non-null telemetry report and prints only the timer average, not the minimum. The word list is
 * the last line and has no trailing newline, so an empty playedWords leaves that line empty.
 */
fun buildMachineRunReport(
    wordsFound: Int, seededWordsFound: Int, nonSeededWordsFound: Int,
    hintsBanked: Int, hintsUsed: Int, hintsEarned: Int,
    paceMultiplier: Float, elapsedRealTimeSeconds: Float,
    regenReports: List<RegenReportEntry>,
    telemetry: RunTelemetryReport,
    dictionary: Dictionary,
    playedWords: List<String>
): String {
    return buildString {
        append("DRIFTWORD RUN REPORT\n")
        append("====================\n")
        append("Score: $wordsFound (Seeded: $seededWordsFound, Non-Seeded: $nonSeededWordsFound)\n")
        append("Hints: Used $hintsUsed, Earned $hintsEarned, Banked $hintsBanked\n")
        append("Pace: ${formatOneDecimal(paceMultiplier)}x\n")
        append("Duration: ${formatOneDecimal(elapsedRealTimeSeconds)}s\n")
        append("\nTELEMETRY\n----------\n")
        append("Timer Avg: ${formatPercent(telemetry.timerAverageFraction)}\n")
        append("Max Pressure: ${formatOneDecimal(telemetry.maxPressure)}x\n")
        append("Word Gap Avg: ${formatOneDecimal(telemetry.wordGapAverageSeconds)}s\n")
        append("\nWORDS\n-----\n")
        // Words keep their order and are joined with a comma and space, so ["DRIFT", "WORD"]
        // becomes "DRIFT, WORD".
        append(playedWords.joinToString(", "))
    }
}

/**
 * Locale.ROOT makes the decimal separator a dot on every device locale, so 2f always prints "2.0".
 */
fun formatOneDecimal(value: Float): String = String.format(Locale.ROOT, "%.1f", value)
/**
 * The fraction is multiplied by 100 and printed with no decimals, and %% writes a literal percent
 * sign, so 0.42f gives "42%".
 */
fun formatPercent(value: Float): String = String.format(Locale.ROOT, "%.0f%%", value * 100.0f)
