/*
 * Enumerates three board animation settings; declaration order fixes each constant's ordinal.
 */
package com.example.driftword

enum class BoardAnimationConfig {
    ALL,
    STARTUP,
    NONE
}
