/*
 * Board dimensions used by the session state's row-count and row-length checks.
 */
package com.example.driftword

const val GRID_SIZE = 5
const val WORD_LENGTH = 5
