/*
 * A suspending wrapper that passes the given board layout to the callback.
 */
package com.example.driftword

private suspend fun notifyLayoutActive(
    onLayoutActive: (BoardLayout) -> Unit,
    layout: BoardLayout
) {
    onLayoutActive(layout)
}
