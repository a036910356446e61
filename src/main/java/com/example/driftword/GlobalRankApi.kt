/*
 * Talks to a score server over HTTP to submit a player's personal best, look up one player's
 * global rank, and fetch the top-100 leaderboard. The callback methods run the blocking request on
 * a new named thread and post the result, or null on any failure or non-2xx status, to the main
 * looper. The suspend methods run the same requests on the IO dispatcher and retry with growing
 * pauses. Every request shares one header setup and one body reader that picks the stream by
 * status, and responses are parsed leniently by cutting out the brace-delimited span.
 */
package com.example.driftword

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

object GlobalRankApi {
    private const val TAG = "GlobalRankApi"
    /**
     * Both endpoints are getters, so the "driftword.scores" system property is read again on every
     * request, and a change takes effect on the next call.
     */
    private val RANK_ENDPOINT: String get() = (System.getProperty("driftword.scores") ?: "https://scores.example") + "/api/global_rank.php"
    private val TOP_ENDPOINT: String get() = (System.getProperty("driftword.scores") ?: "https://scores.example") + "/api/global_top.php"
    /**
     * Bound to the main looper, so every callback passed through deliver runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Returns at once; the callback defaults to a no-op, and it receives null when the request
     * throws, returns a non-2xx status or returns an unparsable body.
     */
    fun submitPersonalBest(
        playerId: String,
        displayName: String,
        avatarId: String,
        score: Int,
        timeAwarded: Int = 0,
        callback: (GlobalRankResult?) -> Unit = {}
    ) {
        Thread {
            val result = runCatching {
                executeSubmitRequest(
                    playerId = playerId,
                    displayName = displayName,
                    avatarId = avatarId,
                    score = score,
                    timeAwarded = timeAwarded
                )
            }.onFailure {
                Log.e(TAG, "Global rank POST failed", it)
            }.getOrNull()
            // Posted whether or not the request succeeded, so the callback runs exactly once per
            // call.
            deliver(callback, result)
        }.apply {
            name = "GlobalRankPost"
            start()
        }
    }

    /**
     * Same thread-and-post pattern as the submit path, using GET; a blank playerId yields null
     * without touching the network.
     */
    fun fetchRank(
        playerId: String,
        callback: (GlobalRankResult?) -> Unit
    ) {
        Thread {
            val result = runCatching {
                executeRankRequest(playerId)
            }.onFailure {
                Log.e(TAG, "Global rank GET failed", it)
            }.getOrNull()
            deliver(callback, result)
        }.apply {
            name = "GlobalRankGet"
            start()
        }
    }

    /**
     * A blank id returns null before any request, and maxAttempts below 1 still makes one attempt.
     * With the default of 2, a first failure waits 750 ms, then the second failure returns null
     * with no further wait.
     */
    suspend fun loadRank(
        playerId: String,
        maxAttempts: Int = 2
    ): GlobalRankResult? {
        if (playerId.isBlank()) return null
        val attempts = maxAttempts.coerceAtLeast(1)
        for (attempt in 0 until attempts) {
            // Moves the blocking HttpURLConnection work off the caller's dispatcher; exceptions
            // are swallowed here, so the loop sees only a result or null.
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    executeRankRequest(playerId)
                }.onFailure {
                    Log.e(TAG, "Global rank GET failed", it)
                }.getOrNull()
            }
            if (result != null) return result
            if (attempt < attempts - 1) {
                // The pause grows linearly: 750 ms after the first failure, 1500 ms after the
                // second, and none after the final attempt.
                delay(750L * (attempt + 1))
            }
        }
        return null
    }

    /**
     * Up to three requests by default, with pauses of 750 ms and then 1500 ms between them.
     */
    suspend fun loadLeaderboard(
        maxAttempts: Int = 3
    ): GlobalLeaderboardResult? {
        val attempts = maxAttempts.coerceAtLeast(1)
        for (attempt in 0 until attempts) {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    executeLeaderboardRequest()
                }.onFailure {
                    Log.e(TAG, "Leaderboard GET failed", it)
                }.getOrNull()
            }
            if (result != null) return result
            if (attempt < attempts - 1) {
                delay(750L * (attempt + 1))
            }
        }
        return null
    }

    // The identity DriftWordSettings keeps, read off the main thread.
    suspend fun loadIdentity(context: Context): PlayerIdentity =
        withContext(Dispatchers.IO) { DriftWordSettings.getPlayerIdentity(context) }

    /**
     * Builds the result from the first leaderboard entry. With an empty board the name is empty,
     * the rank is 0 and the score falls back to the world record.
     */
    suspend fun loadWorldRecord(
        maxAttempts: Int = 3
    ): GlobalRankResult? {
        val leaderboard = loadLeaderboard(maxAttempts) ?: return null
        val first = leaderboard.entries.firstOrNull()
        return GlobalRankResult(
            displayName = first?.displayName.orEmpty(),
            pbScore = first?.pbScore ?: leaderboard.worldRecord,
            rank = first?.rank ?: 0,
            players = leaderboard.players,
            worldRecord = leaderboard.worldRecord
        )
    }

    private fun executeSubmitRequest(
        playerId: String,
        displayName: String,
        avatarId: String,
        score: Int,
        timeAwarded: Int
    ): GlobalRankResult? {
        val connection = (URL(RANK_ENDPOINT).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 12_000
            readTimeout = 12_000
            doInput = true
            doOutput = true
            useCaches = false
            instanceFollowRedirects = true
            // The request body is sent as UTF-8 JSON; the encoding here matches the writer below.
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        applyCommonHeaders(connection)
        return try {
            // The avatar id is sent under both the avatarId and flagCode keys.
            val body = JSONObject()
                .put("playerId", playerId)
                .put("displayName", displayName)
                .put("avatarId", avatarId)
                .put("flagCode", avatarId)
                .put("score", score)
                .put("timeAwarded", timeAwarded)
                .toString()
            // The body must be written before responseCode is read. Closing the writer through use
            // also closes the output stream, which completes the request.
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                writer.write(body)
            }
            val status = connection.responseCode
            val response = readResponseBody(connection, status)
            Log.i(TAG, "POST HTTP $status: $response")
            // The submitted name and score serve as fallbacks when the server omits them from its
            // reply.
            if (status !in 200..299) null else parseRankResult(response, displayName, score)
        } finally {
            connection.disconnect()
        }
    }

    private fun executeRankRequest(playerId: String): GlobalRankResult? {
        if (playerId.isBlank()) return null
        // Encoding keeps characters such as spaces or '&' in the id from breaking the query
        // string.
        val encodedPlayerId = URLEncoder.encode(playerId, "UTF-8")
        val connection = openGetConnection("$RANK_ENDPOINT?playerId=$encodedPlayerId")
        return try {
            val status = connection.responseCode
            val response = readResponseBody(connection, status)
            Log.i(TAG, "RANK GET HTTP $status: $response")
            if (status !in 200..299) null else parseRankResult(response, "", 0)
        } finally {
            connection.disconnect()
        }
    }

    private fun executeLeaderboardRequest(): GlobalLeaderboardResult? {
        // A fresh timestamp makes each URL unique, so it works alongside the no-cache headers
        // against cached replies.
        val cacheBuster = "&t=${System.currentTimeMillis()}"
        val connection = openGetConnection("$TOP_ENDPOINT?limit=100$cacheBuster")
        return try {
            val status = connection.responseCode
            val response = readResponseBody(connection, status)
            Log.i(TAG, "TOP GET HTTP $status: $response")
            if (status !in 200..299) {
                null
            } else {
                val json = parseJsonObject(response)
                val resultsArray = json.optJSONArray("results")
                val entries = buildList {
                    if (resultsArray != null) {
                        // At most 100 items are read even if the server sends more.
                        val count = minOf(resultsArray.length(), 100)
                        for (index in 0 until count) {
                            val item = resultsArray.optJSONObject(index) ?: continue
                            // Each field accepts an alternative key, such as name for displayName
                            // or score for pbScore. Items with a blank name or a negative score
                            // are skipped.
                            val displayName = item.optString("displayName", "")
                                .ifBlank { item.optString("name", "") }
                                .trim()
                            val pbScore = if (item.has("pbScore")) {
                                item.optInt("pbScore", 0)
                            } else {
                                item.optInt("score", 0)
                            }
                            // A missing or non-positive rank becomes the item's array position
                            // plus one. A third item with rank 0 becomes rank 3, and skipped items
                            // still count toward that position.
                            val rawRank = item.optInt("rank", index + 1)
                            if (displayName.isBlank() || pbScore < 0) continue
                            add(
                                GlobalLeaderboardEntry(
                                    rank = rawRank.takeIf { it > 0 } ?: (index + 1),
                                    playerId = item.optString("playerId", "")
                                        .ifBlank { item.optString("player_id", "") },
                                    displayName = displayName,
                                    pbScore = pbScore,
                                    avatarId = item.optString("avatarId", "")
                                        .ifBlank { item.optString("flagCode", "") }
                                )
                            )
                        }
                    }
                }
                // The first kept entry sets topScore. The world record is the larger of the
                // server's value and topScore: with a server value of 900 and a top entry of 1200,
                // the result is 1200.
                val topScore = entries.firstOrNull()?.pbScore ?: 0
                GlobalLeaderboardResult(
                    entries = entries,
                    players = json.optInt("players", 0),
                    worldRecord = maxOf(json.optInt("worldRecord", topScore), topScore)
                )
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Only configures the connection; the network exchange happens when the caller first reads
     * responseCode.
     */
    private fun openGetConnection(endpoint: String): HttpURLConnection {
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12_000
            readTimeout = 12_000
            doInput = true
            useCaches = false
            instanceFollowRedirects = true
        }
        applyCommonHeaders(connection)
        return connection
    }

    private fun applyCommonHeaders(connection: HttpURLConnection) {
        connection.setRequestProperty("Accept", "application/json")
        // Asks for an uncompressed body, and "Connection: close" asks the server not to keep the
        // socket open after the single exchange.
        connection.setRequestProperty("Accept-Encoding", "identity")
        connection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0")
        connection.setRequestProperty("Pragma", "no-cache")
        connection.setRequestProperty("Connection", "close")
        connection.setRequestProperty("User-Agent", "DriftWord-Android/1.0")
    }

    private fun readResponseBody(
        connection: HttpURLConnection,
        statusCode: Int
    ): String {
        // Non-2xx replies are read from the error stream, which can be null; in that case the body
        // becomes an empty string.
        val stream = if (statusCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    }

    private fun parseRankResult(
        responseBody: String,
        fallbackDisplayName: String,
        fallbackPbScore: Int
    ): GlobalRankResult {
        // Throws when the body has no object, which the callers' runCatching turns into a null
        // result. Missing rank, players or worldRecord fields default to 0.
        val json = parseJsonObject(responseBody)
        return GlobalRankResult(
            displayName = json.optString("displayName", fallbackDisplayName),
            pbScore = json.optInt("pbScore", fallbackPbScore),
            rank = json.optInt("rank", 0),
            players = json.optInt("players", 0),
            worldRecord = json.optInt("worldRecord", 0)
        )
    }

    // Takes the outermost {...} span, ignoring any text around it.
    private fun parseJsonObject(responseBody: String): JSONObject {
        // The BOM is stripped after trimming. For example, a body of ok {"rank":3} done reduces to
        // {"rank":3}.
        val cleaned = responseBody.trim().trimStart('\uFEFF')
        val start = cleaned.indexOf('{')
        val end = cleaned.lastIndexOf('}')
        // Fails with IllegalArgumentException when there is no '{' or when the last '}' comes
        // before the first '{'.
        require(start >= 0 && end >= start) { "Response did not contain a JSON object" }
        return JSONObject(cleaned.substring(start, end + 1))
    }

    private fun deliver(
        callback: (GlobalRankResult?) -> Unit,
        result: GlobalRankResult?
    ) {
        // Queues the callback rather than calling it, so it runs after the worker thread has
        // finished its own work.
        mainHandler.post { callback(result) }
    }
}
