/*
 * Talks to a random-match server over HTTP: it finds an opponent, then stores, fetches and
 * acknowledges the results of exchanged challenges. Each public suspend function builds a JSON
 * body and sends it through postJson. It then checks the reply's "status" field inside
 * mapCatching, so a wrong status, a missing field or a network error comes back as a failed Result
 * instead of a thrown exception. acknowledgeResults takes a list of result ids, such as the
 * serverId values that fetchResults returns.
 */
package com.example.driftword

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object RandomMatchApi {
    /**
     * Both endpoints are getters, so they read the system property on every call; a server set
     * after start-up takes effect on the next request.
     */
    private val MATCH_ENDPOINT: String get() = (System.getProperty("driftword.server") ?: "https://driftword.example") + "/api/random_match.php"
    private val RESULT_ENDPOINT: String get() = (System.getProperty("driftword.server") ?: "https://driftword.example") + "/api/random_results.php"

    /**
     * Succeeds with the opponent's payload on "matched" and with null on "waiting", so the caller
     * can ask again later; any other status fails with the server's message or a default one.
     */
    suspend fun findMatch(playerId: String, payload: String): Result<String?> {
        val requestBody = JSONObject()
            .put("playerId", playerId)
            .put("payload", payload)

        // mapCatching turns the error() calls below into a failed Result.
        return postJson(MATCH_ENDPOINT, requestBody).mapCatching { response ->
            when (response.optString("status")) {
                "matched" -> response.optString("opponentPayload")
                    .takeIf { it.isNotBlank() }
                    ?: error("Matched response contained no payload")
                "waiting" -> null
                else -> error(response.optString("message").ifBlank { "Unknown random match response" })
            }
        }
    }

    suspend fun submitResult(
        recipientPlayerId: String,
        senderPlayerId: String,
        challengePayload: String,
        responsePayload: String,
        reciprocalChallengePayload: String? = null
    ): Result<Unit> {
        val requestBody = JSONObject()
            .put("action", "submit")
            .put("recipientPlayerId", recipientPlayerId)
            .put("senderPlayerId", senderPlayerId)
            .put("challengePayload", challengePayload)
            .put("responsePayload", responsePayload)
            .apply {
                // A null or blank reciprocal payload is left out of the body entirely rather than
                // sent as an empty string.
                if (!reciprocalChallengePayload.isNullOrBlank()) {
                    put("reciprocalChallengePayload", reciprocalChallengePayload)
                }
            }

        return postJson(RESULT_ENDPOINT, requestBody).mapCatching { response ->
            if (response.optString("status") != "stored") {
                error(response.optString("message").ifBlank { "Random result was not stored" })
            }
        }
    }

    suspend fun fetchResults(playerId: String): Result<List<RandomOpponentResult>> {
        val requestBody = JSONObject()
            .put("action", "fetch")
            .put("playerId", playerId)

        return postJson(RESULT_ENDPOINT, requestBody).mapCatching { response ->
            if (response.optString("status") != "ok") {
                error(response.optString("message").ifBlank { "Random results could not be fetched" })
            }
            // A reply without a "results" array still succeeds, with an empty list.
            val array = response.optJSONArray("results") ?: JSONArray()
            val results = mutableListOf<RandomOpponentResult>()
            for (index in 0 until array.length()) {
                // Entries that are not JSON objects are skipped.
                val item = array.optJSONObject(index) ?: continue
                // A missing or non-numeric id becomes -1, which the check below rejects.
                val id = item.optLong("id", -1L)
                val challengePayload = item.optString("challengePayload")
                val responsePayload = item.optString("responsePayload")
                // Accepts both camelCase and snake_case keys for the reciprocal payload
                val reciprocalPayload = when {
                    // The camelCase key wins: if it is present but blank, the result is null and
                    // the snake_case key is not read.
                    item.has("reciprocalChallengePayload") && !item.isNull("reciprocalChallengePayload") ->
                        item.optString("reciprocalChallengePayload").ifBlank { null }
                    item.has("reciprocal_challenge_payload") && !item.isNull("reciprocal_challenge_payload") ->
                        item.optString("reciprocal_challenge_payload").ifBlank { null }
                    else -> null
                }
                // Incomplete entries are dropped silently; for example, an item with id 0 or an
                // empty responsePayload never reaches the list.
                if (id > 0 && challengePayload.isNotBlank() && responsePayload.isNotBlank()) {
                    results += RandomOpponentResult(
                        serverId = id,
                        challengePayload = challengePayload,
                        responsePayload = responsePayload,
                        reciprocalChallengePayload = reciprocalPayload
                    )
                }
            }
            results
        }
    }

    suspend fun acknowledgeResults(playerId: String, resultIds: List<Long>): Result<Unit> {
        // An empty list succeeds at once, and no request is sent.
        if (resultIds.isEmpty()) return Result.success(Unit)

        val ids = JSONArray()
        resultIds.forEach { ids.put(it) }
        val requestBody = JSONObject()
            .put("action", "acknowledge")
            .put("playerId", playerId)
            .put("resultIds", ids)

        return postJson(RESULT_ENDPOINT, requestBody).mapCatching { response ->
            if (response.optString("status") != "acknowledged") {
                error(response.optString("message").ifBlank { "Random results were not acknowledged" })
            }
        }
    }

    /**
     * Returns the parsed reply for a 2xx status and a failure for everything else, including a
     * non-2xx code, an unreadable body and a connection error.
     */
    private suspend fun postJson(
        endpoint: String,
        requestBody: JSONObject
    ): Result<JSONObject> = withContext(Dispatchers.IO) {
        try {
            val connection = URL(endpoint).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.doInput = true
                connection.doOutput = true
                connection.instanceFollowRedirects = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Accept", "application/json")

                // Closing the writer with use flushes the whole body before responseCode is read.
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                    writer.write(requestBody.toString())
                }

                val code = connection.responseCode
                // errorStream can be null, and orEmpty then turns the missing stream into an empty
                // string.
                val responseText = (if (code in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { reader -> reader.readText() }
                    .orEmpty()

                if (code !in 200..299) {
                    // The thrown error carries the code and body, for example "HTTP 500: ...", and
                    // the catch below turns it into a failure.
                    error("HTTP $code: $responseText")
                }

                // An empty or non-JSON body makes the JSONObject constructor throw, and that also
                // ends as a failure.
                Result.success(JSONObject(responseText))
            } finally {
                // The connection is disconnected on both success and error paths.
                connection.disconnect()
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
