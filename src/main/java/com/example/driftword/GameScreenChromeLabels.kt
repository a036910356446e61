/*
 * Holds the fixed texts for the game screen's controls: menu buttons, delete-record and
 * clear-history confirmations, end-of-game actions, and a words-found panel with a close button.
 * Each val is a lambda created once with the object, so every caller gets the same instance.
 * Lambdas typed RowScope go into button content slots, and the rest fill title, text or header
 * slots. Nothing here reads or changes state.
 */
package com.example.driftword

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Static Composable lambdas used by the game screen chrome: button
 * contents and AlertDialog title / message slots.
 */
internal object GameScreenChromeLabels {
    /**
     * Play, Solo Games, Load Challenge and Debug share Black weight and set no colour, so each
     * takes the content colour of its button.
     */
    internal val playButtonLabel: @Composable RowScope.() -> Unit = {
                Text(
                            text = "Play",
                            fontWeight = FontWeight.Black,
                        )
            }
    internal val soloGamesButtonLabel: @Composable RowScope.() -> Unit = {
                Text(
                            text = "Solo Games",
                            fontWeight = FontWeight.Black,
                        )
            }
    internal val loadChallengeButtonLabel: @Composable RowScope.() -> Unit = {
                Text(
                            text = "Load Challenge",
                            fontWeight = FontWeight.Black,
                        )
            }
    internal val debugButtonLabel: @Composable RowScope.() -> Unit = {
                Text(
                            text = "Debug",
                            fontWeight = FontWeight.Black,
                        )
            }
    /**
     * Draws nothing. It can fill a button slot that needs content but should show no label.
     */
    internal val emptyRowScopeContent: @Composable RowScope.() -> Unit = { }
    internal val deleteRecordTitle: @Composable () -> Unit = {
                Text(text = "Delete this record?")
            }
    internal val deleteRecordMessage: @Composable () -> Unit = {
                Text(
                    text = "This game will be permanently removed from your history.",
                )
            }
    /**
     * Same red Delete text as the challenges screen's label, but a separate instance owned by this
     * object.
     */
    internal val deleteRecordButtonLabel: @Composable RowScope.() -> Unit = {
                Text(
                            text = "Delete",
                            color = Color.Red,
                        )
            }
    internal val deleteRecordCancelLabel: @Composable RowScope.() -> Unit = {
                Text(text = "Cancel")
            }
    /**
     * The clear-history confirmation has only a title here, with no message lambda.
     */
    internal val clearHistoryTitle: @Composable () -> Unit = {
                Text(text = "Clear all history?")
            }
    internal val clearHistoryButtonLabel: @Composable RowScope.() -> Unit = {
                Text(
                            text = "Clear",
                            color = Color.Red,
                        )
            }
    internal val clearHistoryCancelLabel: @Composable RowScope.() -> Unit = {
                Text(text = "Cancel")
            }
    /**
     * The three end-of-game actions share upper-case text, Black weight and 1sp letter spacing, so
     * they look alike.
     */
    internal val playAgainLabel: @Composable RowScope.() -> Unit = {
                Text(
                            text = "PLAY AGAIN",
                            fontWeight = FontWeight.Black,
                            letterSpacing = 1.sp,
                        )
            }
    internal val watchReplayLabel: @Composable RowScope.() -> Unit = {
                Text(
                            text = "WATCH REPLAY",
                            fontWeight = FontWeight.Black,
                            letterSpacing = 1.sp,
                        )
            }
    internal val shareScorecardLabel: @Composable RowScope.() -> Unit = {
                Text(
                            text = "SHARE SCORECARD",
                            fontWeight = FontWeight.Black,
                            letterSpacing = 1.sp,
                        )
            }
    /**
     * GoldHot is also the colour of the flag picker's SUGGESTED heading.
     */
    internal val wordsFoundHeader: @Composable () -> Unit = {
                Text(
                            text = "WORDS FOUND",
                            color = DriftWordColors.GoldHot,
                            fontWeight = FontWeight.Black,
                        )
            }
    /**
     * CLOSE sets its own GoldWarm colour, which overrides the button's content colour, unlike the
     * uncoloured labels above.
     */
    internal val closeButtonLabel: @Composable RowScope.() -> Unit = {
                Text(
                            text = "CLOSE",
                            color = DriftWordColors.GoldWarm,
                            fontWeight = FontWeight.Black,
                        )
            }
}
