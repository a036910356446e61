/*
 * Provides the content lambda for an animated ticker keyed by StartupTickerState. Its
 * AnimatedContentScope receiver fits AnimatedContent's content parameter, which calls it with each
 * target state.
 */
package com.example.driftword

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object LiveDisplaySlots {
    // Shows the ticker message either as a moving train or as static text.
    internal val tickerContent: @Composable AnimatedContentScope.(StartupTickerState) -> Unit =
            { ticker: StartupTickerState ->
                if (ticker.isTrain) {
                            // Both branches fill the available width and use only the ticker's
                            // message.
                            LeaderboardTickerTrain(ticker.message, modifier = Modifier.fillMaxWidth())
                        } else {
                            LeaderboardTickerStatic(ticker.message, modifier = Modifier.fillMaxWidth())
                        }
            }
}
