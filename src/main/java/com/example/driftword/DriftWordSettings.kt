/*
 * Keeps the player's identity, sound and haptics switches, the last Daily Drift result and a board
 * size in one private SharedPreferences file, each value under its own key. Every getter and
 * setter opens that file through getPrefs, so they all share the same stored state and may be
 * called in any order. When a key is missing, the readers fall back to a default: true for the
 * switches, 0 for the numbers and empty text for the strings. The player id is created on the
 * first getPlayerIdentity call and kept from then on. Most writes use apply, but the Daily Drift
 * date and score are written with commit.
 */
package com.example.driftword

import android.content.Context
import android.util.Log
import java.util.UUID

object DriftWordSettings {
    private const val PREFS_NAME = "driftword_settings"

    private const val KEY_PLAYER_ID = "player_id"

    private const val KEY_PLAYER_NAME = "player_name"

    private const val KEY_SOUND_ENABLED = "sound_enabled"

    private const val KEY_HAPTICS_ENABLED = "haptics_enabled"

    private const val KEY_DAILY_DRIFT_LAST_DATE = "daily_drift_last_date"
    private const val KEY_DAILY_DRIFT_LAST_SCORE = "daily_drift_last_score"
    private const val KEY_DAILY_DRIFT_LAST_PERCENTILE = "daily_drift_last_percentile"
    private const val KEY_DAILY_DRIFT_LAST_PLAYERS = "daily_drift_last_players"

    private const val KEY_USER_FLAG = "user_flag"

    private const val KEY_CONFIG_SIZE = "config_size"

    /**
     * Names longer than this are cut after trimming, so the 18-character name "Alexandra Longname"
     * is saved as "Alexandra Longna".
     */
    private const val MAX_NAME_LENGTH = 16
    fun getPlayerIdentity(context: Context): PlayerIdentity {
        val prefs = getPrefs(context)

        var playerId = prefs.getString(KEY_PLAYER_ID, "").orEmpty()

        // A missing or blank id is replaced by a random UUID and saved at once, so every later
        // call returns the same id.
        if (playerId.isBlank()) {
            playerId = UUID.randomUUID().toString()
            prefs.edit()
                .putString(KEY_PLAYER_ID, playerId)
                .apply()
        }

        // A stored flag that is blank or missing falls back to CountryData's default flag code,
        // while the display name stays empty until one is saved.
        return PlayerIdentity(
            playerId = playerId,
            displayName = prefs.getString(KEY_PLAYER_NAME, "").orEmpty(),
            flagCode = prefs.getString(KEY_USER_FLAG, "").orEmpty()
                .ifBlank { CountryData.getDefaultFlagCode() }
        )
    }
    fun savePlayerIdentity(
        context: Context,
        name: String,
        flagCode: String
    ) {
        // Trimming comes first so that leading spaces do not use up the 16 characters.
        val cleanName = name
            .trim()
            .take(MAX_NAME_LENGTH)

        getPrefs(context)
            .edit()
            .putString(KEY_PLAYER_NAME, cleanName)
            .putString(KEY_USER_FLAG, flagCode)
            .apply()
    }

    fun getPlayerName(context: Context): String {
        return getPrefs(context)
            .getString(KEY_PLAYER_NAME, "")
            .orEmpty()
    }

    /**
     * A missing key yields the default flag code.
     */
    fun getUserFlag(context: Context): String {
        // Unlike getPlayerIdentity, this returns a stored blank string as it is, because only a
        // missing key reaches the fallback.
        return getPrefs(context)
            .getString(KEY_USER_FLAG, null)
            ?: CountryData.getDefaultFlagCode()
    }

    fun savePlayerName(context: Context, name: String) {
        // Cleans the name the same way as savePlayerIdentity but leaves the stored flag unchanged.
        val cleanName = name
            .trim()
            .take(MAX_NAME_LENGTH)

        getPrefs(context)
            .edit()
            .putString(KEY_PLAYER_NAME, cleanName)
            .apply()
    }

    fun isSoundEnabled(context: Context): Boolean {
        return getPrefs(context)
            .getBoolean(KEY_SOUND_ENABLED, true)
    }

    fun setSoundEnabled(context: Context, enabled: Boolean) {
        getPrefs(context)
            .edit()
            .putBoolean(KEY_SOUND_ENABLED, enabled)
            .apply()
    }

    fun isHapticsEnabled(context: Context): Boolean {
        return getPrefs(context)
            .getBoolean(KEY_HAPTICS_ENABLED, true)
    }

    fun setHapticsEnabled(context: Context, enabled: Boolean) {
        getPrefs(context)
            .edit()
            .putBoolean(KEY_HAPTICS_ENABLED, enabled)
            .apply()
    }

    fun getDailyDriftLastDate(context: Context): String {
        return getPrefs(context)
            .getString(KEY_DAILY_DRIFT_LAST_DATE, "")
            .orEmpty()
    }

    fun setDailyDriftLastDate(context: Context, dateKey: String) {
        // commit writes synchronously on the calling thread and reports success, whereas most
        // other setters here use the asynchronous apply.
        getPrefs(context)
            .edit()
            .putString(KEY_DAILY_DRIFT_LAST_DATE, dateKey)
            .commit()
    }

    fun getDailyDriftLastScore(context: Context): Int? {
        val prefs = getPrefs(context)

        // The contains check lets a missing score come back as null, so a saved score of 0 stays
        // distinct from no score at all.
        return if (prefs.contains(KEY_DAILY_DRIFT_LAST_SCORE)) {
            prefs.getInt(KEY_DAILY_DRIFT_LAST_SCORE, 0).also { score ->
                Log.d("DriftWordSettings", "Loaded Daily Drift score: $score")
            }
        } else {
            Log.d("DriftWordSettings", "Loaded Daily Drift score: null")
            null
        }
    }

    fun setDailyDriftLastScore(context: Context, score: Int) {
        Log.d("DriftWordSettings", "Saving Daily Drift score: $score")
        // Committed synchronously, like the date.
        getPrefs(context)
            .edit()
            .putInt(KEY_DAILY_DRIFT_LAST_SCORE, score)
            .commit()
    }

    /**
     * Returns 0 both when nothing has been saved and when 0 was saved.
     */
    fun getDailyDriftLastPercentile(context: Context): Int {
        return getPrefs(context)
            .getInt(KEY_DAILY_DRIFT_LAST_PERCENTILE, 0)
    }

    fun setDailyDriftLastPercentile(context: Context, percentile: Int) {
        getPrefs(context)
            .edit()
            .putInt(KEY_DAILY_DRIFT_LAST_PERCENTILE, percentile)
            .apply()
    }

    /**
     * Uses the same 0 default as the percentile.
     */
    fun getDailyDriftLastPlayers(context: Context): Int {
        return getPrefs(context)
            .getInt(KEY_DAILY_DRIFT_LAST_PLAYERS, 0)
    }

    fun setDailyDriftLastPlayers(context: Context, players: Int) {
        getPrefs(context)
            .edit()
            .putInt(KEY_DAILY_DRIFT_LAST_PLAYERS, players)
            .apply()
    }

    /**
     * The board size the game screens are given; 5, the board's five columns, until one is saved.
     */
    fun getConfigSize(context: Context): Int {
        return getPrefs(context)
            .getInt(KEY_CONFIG_SIZE, 5)
    }

    /**
     * MODE_PRIVATE limits the file to this app, and every member passes the same name, so all of
     * them read and write one shared file.
     */
    private fun getPrefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
