package com.example.driftword

import androidx.compose.runtime.Composable

/**
 * Static Composable lambdas used by the game board viewport; the board
 * content lambda draws nothing.
 */
internal object GameBoardViewportSlots {
    /**
     * Draws nothing and ignores the BoardLayout, so any viewport given this lambda shows an empty
     * board area.
     */
    internal val boardViewportContent: @Composable (BoardLayout) -> Unit =
            { _ ->
            }
}
