/*
 * Supplies fixed texts for two prompts: a quit-game confirmation with Quit and Resume buttons, and
 * a Play Now / Later choice. None of the lambdas reads state, so each draws the same text on every
 * call. The RowScope lambdas fill button content slots, and the others fill title or text slots.
 */
package com.example.driftword

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Static Composable lambdas used by DriftWordApp for dialog titles, texts
 * and button labels.
 */
internal object DriftWordAppLabels {
    /**
     * Uses DriftWordColors.RejectedGlow rather than Color.Red, as the delete labels do.
     */
    internal val quitButtonLabel: @Composable RowScope.() -> Unit = {
                Text(
                            text = "Quit",
                            color = DriftWordColors.RejectedGlow,
                        )
            }
    internal val resumeButtonLabel: @Composable RowScope.() -> Unit = {
                Text(text = "Resume")
            }
    internal val quitGameTitle: @Composable () -> Unit = {
                Text(text = "Quit Game?")
            }
    /**
     * The whole warning is one string, so line wrapping is left to the dialog's text layout.
     */
    internal val abandonGameMessage: @Composable () -> Unit = {
                Text(
                    text = "Are you sure you want to abandon this game? Your progress will be lost.",
                )
            }
    /**
     * This object has no title or message that goes with the Play Now / Later pair.
     */
    internal val playNowButtonLabel: @Composable RowScope.() -> Unit = {
                Text(text = "Play Now")
            }
    internal val laterButtonLabel: @Composable RowScope.() -> Unit = {
                Text(text = "Later")
            }
}
