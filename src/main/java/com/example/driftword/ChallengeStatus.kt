/*
 * Lists the two states a Challenge can hold in its status field.
 */
package com.example.driftword

enum class ChallengeStatus {
    NEW, PLAYED
}
