/*
 * Calls the board's countdown flash trigger, exactly as runCountdownFlash does.
 */
package com.example.driftword

suspend fun runCountdownFlashOnce(boardAnimation: BoardRenderAnimationState) {
    boardAnimation.triggerCountdownFlash()
}
