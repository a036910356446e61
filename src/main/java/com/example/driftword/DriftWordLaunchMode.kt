/*
 * Lists the distinct screens or modes the app can launch into.
 */
package com.example.driftword

enum class DriftWordLaunchMode {
    STARTUP,
    MENU,
    PLAY,
    DEBUG,
    REPLAY,
    RECORDS,
    CHALLENGES,
    PERSONAL_BEST,
    DAILY_DRIFT,
    DAILY_DRIFT_RESULTS
}
