/*
 * Sends a day's score, player id and flag code as a JSON POST and reads the player's percentile
 * and the player count from the reply. submitScore returns at once: the request runs on a new
 * daemon thread, and the callback runs on that thread, with a DriftResult on a 2xx reply with
 * valid JSON and null on any other status or exception.
 */
package com.example.driftword

import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Posts a finished Daily Drift to the backend and returns the player's percentile. */
object DailyDriftApi {
    private const val TAG = "DailyDriftApi"
    /**
     * Evaluated on every access, so setting the driftword.server system property changes the base
     * URL for later requests; without it the default host is used.
     */
    private val ENDPOINT: String get() = (System.getProperty("driftword.server") ?: "https://driftword.example") + "/api/submit.php"

    /**
     * POST the score on a background thread and deliver the result on that thread.
     * [callback] receives a [DriftResult], or null if the request failed
     * (offline, server error, malformed response).
     */
    fun submitScore(
        date: String,
        score: Int,
        playerId: String,
        flagCode: String,
        callback: (DriftResult?) -> Unit
    ) {
        Thread {
            var connection: HttpURLConnection? = null
            try {
                connection = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    doInput = true
                    doOutput = true
                    instanceFollowRedirects = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Accept", "application/json")
                }

                val body = JSONObject()
                    .put("date", date)
                    .put("score", score)
                    .put("playerId", playerId)
                    .put("flagCode", flagCode)
                    .toString()

                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer -> writer.write(body) }

                // responseCode blocks until the server answers or the 15 second read timeout
                // throws.
                val code = connection.responseCode
                // Non-2xx replies come from errorStream, which may be null; orEmpty turns that
                // into an empty string so the log line still prints.
                val resp = (if (code in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { reader -> reader.readText() }.orEmpty()

                Log.i(TAG, "HTTP $code: $resp")

                if (code in 200..299) {
                    // A non-JSON body or a missing percentile or players key throws JSONException,
                    // which the catch below turns into a null callback.
                    val json = JSONObject(resp)
                    callback(DriftResult(json.getInt("percentile"), json.getInt("players")))
                } else {
                    callback(null)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Daily Drift request failed", e)
                callback(null)
            } finally {
                connection?.disconnect()
            }
        }.apply {
            name = TAG
            // As a daemon, a pending request does not keep the JVM alive.
            isDaemon = true
            start()
        }
    }
}
