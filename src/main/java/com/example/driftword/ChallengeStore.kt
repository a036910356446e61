/*
 * Stores received challenges in an app-private text file, one tab-separated line per challenge,
 * and returns them as a newest-first list. saveChallenge loads the current list to reject a
 * duplicate id, then appends one encoded line. markAsPlayed and deleteChallenge load the list,
 * change it in memory and rewrite the whole file through rewriteFile. A single volatile cache
 * holds the last parsed list, and each write clears it so the next load reads the file again.
 * encodeChallengeLine and decodeChallengeLine must keep the same field order.
 */
package com.example.driftword

import android.content.Context
import android.util.Base64
import java.io.File

object ChallengeStore {

    /**
     * Resolved against context.filesDir on every access.
     */
    private const val FILE_NAME = "challenges_v2.txt"

    /**
     * Null means the file has not been read yet or was changed by a write; otherwise it holds the
     * newest-first list that loadAllChallenges returned.
     */
    @Volatile
    private var cachedChallenges: List<Challenge>? = null

    /**
     * Saves a new challenge to local storage.
     * Returns true if saved, false if it was a duplicate (already exists).
     */
    fun saveChallenge(
        context: Context,
        senderName: String,
        senderFlagCode: String,
        score: Int,
        encodedData: String,
        parentEncodedData: String? = null,
        challengerName: String? = null,
        challengerFlagCode: String? = null,
        challengerScore: Int? = null,
        senderId: String? = null,
        challengerId: String? = null,
        isRandomOpponent: Boolean = false,
        isRandomReciprocal: Boolean = false,
        instanceId: String? = null
    ): Boolean {
        // Deduplication check by challenge ID.
        val existingChallenges = loadAllChallenges(context)
        
        // Generate a deterministic ID from the decoded content
        val dataBytes: ByteArray = try { Base64.decode(encodedData, Base64.URL_SAFE) } catch(_:Exception){ ByteArray(0) }
        // The id is computed from the decoded bytes, not from the Base64 text; a decode failure
        // falls back to an empty array instead of throwing.
        val generatedId = DriftWordReplayProtocol.generateChallengeId(dataBytes)
        
        // Use provided instance ID if available and non-blank, otherwise fallback to generated
        val targetId = if (!instanceId.isNullOrBlank()) instanceId.trim() else generatedId

        // The check uses targetId, so when instanceId is given, the same encodedData saved under
        // two different instance ids is stored twice.
        val alreadyExists = existingChallenges.any { it.id == targetId }
        if (alreadyExists) {
            return false // Duplicate!
        }

        val newChallenge = Challenge(
            id = targetId,
            senderName = senderName,
            senderFlagCode = senderFlagCode,
            score = score,
            encodedData = encodedData,
            timestamp = System.currentTimeMillis(),
            status = ChallengeStatus.NEW,
            parentEncodedData = parentEncodedData,
            challengerName = challengerName,
            challengerFlagCode = challengerFlagCode,
            challengerScore = challengerScore,
            senderId = senderId,
            challengerId = challengerId,
            isRandomOpponent = isRandomOpponent,
            isRandomReciprocal = isRandomReciprocal
        )

        // Append to file (one tab-separated line per record)
        val file = File(context.filesDir, FILE_NAME)
        // New lines go to the end of the file, so the file runs oldest to newest and
        // loadAllChallenges reverses it.
        file.appendText(encodeChallengeLine(newChallenge))
        // Without this, loadAllChallenges would keep returning the old cached list without the new
        // line.
        cachedChallenges = null

        return true
    }

    /**
     * Loads all saved challenges from file.
     * Returns them roughly ordered newest first.
     */
    fun loadAllChallenges(context: Context): List<Challenge> {
        // A cached list is returned as is, so changes made to the file outside these methods are
        // not seen until a write clears the cache.
        cachedChallenges?.let { return it }

        val file = File(context.filesDir, FILE_NAME)
        if (!file.exists()) {
            cachedChallenges = emptyList()
            return emptyList()
        }

        // mapNotNull drops lines with fewer than seven fields. reversed turns file order into
        // newest-first, which follows save order rather than a sort by timestamp.
        val loaded = file.bufferedReader().useLines { lines ->
            lines.mapNotNull { decodeChallengeLine(it) }
                .toList()
                .reversed()
        }
        cachedChallenges = loaded
        return loaded
    }

    /**
     * Marks a specific challenge as PLAYED.
     */
    fun markAsPlayed(context: Context, challengeId: String) {
        // Every entry with a matching id is updated; with no match the file is rewritten with the
        // same content.
        val challenges = loadAllChallenges(context).map { ch ->
            if (ch.id == challengeId) {
                ch.copy(status = ChallengeStatus.PLAYED)
            } else {
                ch
            }
        }
        rewriteFile(context, challenges)
    }

    /**
     * Deletes a specific challenge by ID.
     */
    fun deleteChallenge(context: Context, challengeId: String) {
        // An unknown id leaves the list unchanged, but the file is still rewritten.
        val challenges = loadAllChallenges(context).filter { it.id != challengeId }
        rewriteFile(context, challenges)
    }

    private fun rewriteFile(context: Context, challenges: List<Challenge>) {
        // Challenges are kept newest-first in memory. Write oldest-first 
        // because saveChallenge appends to the end of the file.
        val file = File(context.filesDir, FILE_NAME)
        // The file is emptied before any line is appended, so it holds only the given list.
        file.writeText("")
        // Reverse ensures the oldest is written first, newest last.
        for (ch in challenges.reversed()) {
            file.appendText(encodeChallengeLine(ch))
        }
        cachedChallenges = null
    }
    private fun encodeChallengeLine(challenge: Challenge): String {
        return buildString {
            append(challenge.id).append('\t')
            append(challenge.senderName).append('\t')
            append(challenge.senderFlagCode).append('\t')
            append(challenge.score).append('\t')
            append(challenge.encodedData).append('\t')
            append(challenge.timestamp).append('\t')
            append(challenge.status.name).append('\t')
            append(challenge.parentEncodedData ?: "").append('\t')
            append(challenge.challengerName ?: "").append('\t')
            append(challenge.challengerFlagCode ?: "").append('\t')
            // A null score is written as an empty field, and decodeChallengeLine turns that back
            // into null.
            append(challenge.challengerScore?.toString() ?: "").append('\t')
            append(challenge.senderId ?: "").append('\t')
            append(challenge.challengerId ?: "").append('\t')
            append(challenge.isRandomOpponent.toString()).append('\t')
            // Booleans are written as "true" or "false", and each record ends with a newline so
            // appends stay one per line.
            append(challenge.isRandomReciprocal.toString()).append('\n')
        }
    }

    /**
     * Missing trailing fields decode to null or false. For example, "a\tAnn\tUS\tx\td\t5\tOLD"
     * gives score 0 (x is not a number) and status NEW (OLD is not a ChallengeStatus name).
     */
    private fun decodeChallengeLine(line: String): Challenge? {
        val parts = line.split('\t')
        if (parts.size < 7) return null
        return Challenge(
            id = parts[0],
            senderName = parts[1],
            senderFlagCode = parts[2],
            score = parts[3].toIntOrNull() ?: 0,
            encodedData = parts[4],
            timestamp = parts[5].toLongOrNull() ?: 0L,
            status = try { ChallengeStatus.valueOf(parts[6]) } catch (_: Exception) { ChallengeStatus.NEW },
            parentEncodedData = parts.getOrNull(7)?.ifBlank { null },
            challengerName = parts.getOrNull(8)?.ifBlank { null },
            challengerFlagCode = parts.getOrNull(9)?.ifBlank { null },
            challengerScore = parts.getOrNull(10)?.takeIf { it.isNotBlank() }?.toIntOrNull(),
            senderId = parts.getOrNull(11)?.ifBlank { null },
            challengerId = parts.getOrNull(12)?.ifBlank { null },
            isRandomOpponent = parts.getOrNull(13)?.equals("true", ignoreCase = true) == true,
            isRandomReciprocal = parts.getOrNull(14)?.equals("true", ignoreCase = true) == true
        )
    }
}
