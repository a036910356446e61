/*
 * Holds four fixed Compose lambdas for the delete-duel confirmation. Each val is created once with
 * the object, so every caller gets the same lambda instance, and none of them reads or changes
 * state.
 */
package com.example.driftword

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Static Composable lambdas used by the challenges screen for the delete
 * dialog's title, text, confirmButton and dismissButton slots.
 */
internal object ChallengesScreenLabels {
    /**
     * The RowScope receiver fits a Material 3 button's content slot. Red text sets Delete apart
     * from the uncoloured Cancel label.
     */
    internal val deleteButtonLabel: @Composable RowScope.() -> Unit = {
                Text(
                            text = "Delete",
                            color = Color.Red,
                        )
            }
    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
                Text(text = "Cancel")
            }
    internal val deleteDuelTitle: @Composable () -> Unit = {
                Text(text = "Delete this duel?")
            }
    internal val deleteDuelMessage: @Composable () -> Unit = {
                Text(text = "This challenge will be permanently removed.")
            }
}
