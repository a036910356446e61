/*
 * Provides fixed titles for the settings and how-to-play dialogs, two button labels and a header
 * for choosing a name. The two RowScope lambdas fit button content slots, and the rest take no
 * receiver or parameters.
 */
package com.example.driftword

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

/**
 * Static Composable lambdas used by the DriftWord dialogs.
 */
internal object DriftWordDialogLabels {
    internal val settingsTitle: @Composable () -> Unit = {
                Text(text = "Settings")
            }
    internal val howToPlayTitle: @Composable () -> Unit = {
                Text(text = "How to Play")
            }
    /**
     * Bold weight is the only styling, so the colour comes from the surrounding content colour.
     */
    internal val changeIdentityButtonLabel: @Composable RowScope.() -> Unit = {
                Text(
                            text = "Change Player Identity",
                            fontWeight = FontWeight.Bold,
                        )
            }
    internal val gotItButtonLabel: @Composable RowScope.() -> Unit = {
                Text(text = "Got it")
            }
    /**
     * TextAlign.Center only centres within the Text's own width, so fillMaxWidth is what centres
     * the header across its parent. White at 0.3 alpha draws it at 30% opacity.
     */
    internal val chooseNameHeader: @Composable () -> Unit = {
                Text(
                            text = "PLEASE CHOOSE A NAME",
                            modifier = Modifier.fillMaxWidth(),
                            color = Color.White.copy(alpha = 0.3f),
                            textAlign = TextAlign.Center,
                        )
            }
}
