/*
 * Immutable value pairing a path of integer pairs with a reveal count.
 */
package com.example.driftword

data class ActiveHintState(
    val path: List<Pair<Int, Int>>,
    val revealCount: Int,
)
