/*
 * Forwards to the board animation state's countdown flash trigger.
 */
package com.example.driftword

suspend fun runCountdownFlash(boardAnimation: BoardRenderAnimationState) {
    boardAnimation.triggerCountdownFlash()
}
