/*
 * Keeps saved game replays in three app-private text files: a history list, a duels list for
 * replays that carry challenger data, and a single personal-best record. Each record is one
 * tab-separated line, written by encodeReplayLine and read back by decodeReplayLine. Loads are
 * cached in volatile fields, and each write clears the matching cache so the next load rereads the
 * file. Ids come from DriftWordReplayProtocol.generateChallengeId applied to the decoded replay
 * bytes.
 */
package com.example.driftword

import android.content.Context

object ReplayStore {

    private const val FILE_NAME     = "replays_v4.txt"
    private const val DUELS_FILE_NAME = "duels_v2.txt"
    private const val PB_FILE_NAME  = "best_replay_v4.txt"

    /**
     * Null means not yet loaded, and an empty list means the file was checked and found absent.
     * Cached lists are held newest first.
     */
    @Volatile private var cachedReplays: List<SavedReplay>? = null
    @Volatile private var cachedDuels: List<SavedReplay>? = null
    /**
     * When no PB file exists this stays null, so loadPersonalBest checks the file again on every
     * call.
     */
    @Volatile private var cachedPB: SavedReplay? = null

    fun migrateV2(context: Context) {
    }

    private fun encodeReplayLine(
        id: String,
        date: String,
        score: Int,
        replayData: String,
        flag: String,
        seed: Long,
        challengerData: String?
    ): String {
        // A null challenger becomes an empty seventh field, which decodeReplayLine turns back into
        // null through isNotBlank. Fields must not contain tabs or newlines, since these separate
        // fields and records.
        val challengerStr = challengerData ?: ""
        return "$id\t$date\t$score\t$replayData\t$flag\t$seed\t$challengerStr\n"
    }

    private fun decodeReplayLine(line: String): SavedReplay? {
        val parts = line.split('\t')
        // Lines with fewer than five fields are dropped. Shorter lines still decode, for example
        // "a\tb\t7\tdata\tUS" gives seed 0 and challengerData null, and an unparsable score
        // becomes 0.
        return if (parts.size >= 5) SavedReplay(
            id            = parts[0],
            dateLabel     = parts[1],
            score         = parts[2].toIntOrNull() ?: 0,
            encodedData   = parts[3],
            flagCode      = parts[4],
            seed          = if (parts.size > 5) parts[5].toLongOrNull() ?: 0L else 0L,
            challengerData = if (parts.size > 6 && parts[6].isNotBlank()) parts[6] else null
        ) else null
    }

    fun saveReplay(context: Context, score: Int, encodedData: String, flagCode: String, seed: Long, challengerData: String? = null) {
        // Invalid Base64 gives an empty array instead of throwing, so an id is still generated.
        val dataBytes = try {
            android.util.Base64.decode(encodedData, android.util.Base64.URL_SAFE)
        } catch (e: Exception) { ByteArray(0) }

        val id = DriftWordReplayProtocol.generateChallengeId(dataBytes)

        // Any non-null challengerData routes the replay to the duels file.
        val isDuel = challengerData != null
        val fileName = if (isDuel) DUELS_FILE_NAME else FILE_NAME

        // Check if already saved/duplicate content in the appropriate list
        val existing = if (isDuel) loadAllDuels(context) else loadAllReplays(context)
        // Duplicates are detected by id only, so identical replay data is stored at most once per
        // list.
        if (existing.any { it.id == id }) return

        val file = java.io.File(context.filesDir, fileName)
        // The date is a display label formatted in the device locale and is never parsed back.
        val fmt  = java.text.SimpleDateFormat("MMM d, HH:mm", java.util.Locale.getDefault())
        val date = fmt.format(java.util.Date())
        file.appendText(encodeReplayLine(id, date, score, encodedData, flagCode, seed, challengerData))
        
        // Clearing the cache after the append makes the next load include the new line.
        if (isDuel) cachedDuels = null else cachedReplays = null
    }

    fun savePersonalBest(context: Context, score: Int, encodedData: String, flagCode: String, seed: Long, challengerData: String? = null) {
        val dataBytes = try {
            android.util.Base64.decode(encodedData, android.util.Base64.URL_SAFE)
        } catch (e: Exception) { ByteArray(0) }
        val id = DriftWordReplayProtocol.generateChallengeId(dataBytes)

        val existingPb = loadPersonalBest(context)

        if (existingPb != null) {
            // Same PB already stored, nothing to do
            if (existingPb.id == id) return
            // If data is distinct, save the old PB to history before overwriting
            if (existingPb.encodedData != encodedData) {
                // The displaced PB goes to the list that matches its own challengerData, not the
                // new one's. Its id is not checked against that list first.
                val isDuel = existingPb.challengerData != null
                val fileName = if (isDuel) DUELS_FILE_NAME else FILE_NAME
                val file = java.io.File(context.filesDir, fileName)
                file.appendText(encodeReplayLine(existingPb.id, existingPb.dateLabel, existingPb.score, existingPb.encodedData, existingPb.flagCode, existingPb.seed, existingPb.challengerData))
                if (isDuel) cachedDuels = null else cachedReplays = null
            }
        }

        // Set new PB
        val file = java.io.File(context.filesDir, PB_FILE_NAME)
        val fmt  = java.text.SimpleDateFormat("MMM d, HH:mm", java.util.Locale.getDefault())
        val date = fmt.format(java.util.Date())
        // writeText replaces the whole file, so the PB file holds exactly one record.
        file.writeText(encodeReplayLine(id, date, score, encodedData, flagCode, seed, challengerData))
        cachedPB = null
    }

    fun loadPersonalBest(context: Context): SavedReplay? {
        cachedPB?.let { return it }
        val file = java.io.File(context.filesDir, PB_FILE_NAME)
        if (!file.exists()) return null
        // trim removes the trailing newline. Malformed content decodes to null, which is cached as
        // null.
        val replay = decodeReplayLine(file.readText().trim())
        cachedPB = replay
        return replay
    }

    fun loadAllReplays(context: Context): List<SavedReplay> {
        cachedReplays?.let { return it }
        val file = java.io.File(context.filesDir, FILE_NAME)
        if (!file.exists()) { cachedReplays = emptyList(); return emptyList() }
        
        val list = file.useLines { lines ->
            lines.mapNotNull { decodeReplayLine(it) }.toList().reversed()
        }
        cachedReplays = list
        return list
    }

    fun loadAllDuels(context: Context): List<SavedReplay> {
        cachedDuels?.let { return it }
        val file = java.io.File(context.filesDir, DUELS_FILE_NAME)
        if (!file.exists()) { cachedDuels = emptyList(); return emptyList() }
        
        val list = file.useLines { lines ->
            lines.mapNotNull { decodeReplayLine(it) }.toList().reversed()
        }
        cachedDuels = list
        return list
    }

    /** Returns true if we already have a replay record (PB, history or duels) for this seed. */
    fun hasReplayForSeed(context: Context, seed: Long): Boolean {
        // Seed 0 is what decodeReplayLine produces for a missing or bad seed, so it never counts
        // as a match.
        if (seed == 0L) return false
        // Check PB
        val pb = loadPersonalBest(context)
        if (pb != null && pb.seed == seed) return true
        // Check history
        val history = loadAllReplays(context)
        if (history.any { it.seed == seed }) return true
        // Check duels history
        val duels = loadAllDuels(context)
        if (duels.any { it.seed == seed }) return true
        return false
    }

    fun deleteReplay(context: Context, replayId: String) {
        // Remove from history
        val history = loadAllReplays(context).filter { it.id != replayId }
        val histFile = java.io.File(context.filesDir, FILE_NAME)
        // Writing an empty string truncates the file, or creates it, before each kept line is
        // re-appended. reversed() restores the oldest-first order.
        histFile.writeText("")
        history.reversed().forEach { r ->
            histFile.appendText(encodeReplayLine(r.id, r.dateLabel, r.score, r.encodedData, r.flagCode, r.seed, r.challengerData))
        }
        cachedReplays = null

        // Remove from duels
        val duels = loadAllDuels(context).filter { it.id != replayId }
        val duelsFile = java.io.File(context.filesDir, DUELS_FILE_NAME)
        duelsFile.writeText("")
        duels.reversed().forEach { r ->
            duelsFile.appendText(encodeReplayLine(r.id, r.dateLabel, r.score, r.encodedData, r.flagCode, r.seed, r.challengerData))
        }
        cachedDuels = null

        // If this was the PB, clear it and reset high score
        val pb = loadPersonalBest(context)
        if (pb?.id == replayId) {
            val pbFile = java.io.File(context.filesDir, PB_FILE_NAME)
            if (pbFile.exists()) pbFile.delete()
            cachedPB = null
            context.getSharedPreferences("driftword_prefs", android.content.Context.MODE_PRIVATE)
                .edit().putInt("high_score", 0).apply()
        }
    }

    /**
     * The history file is always deleted, while the duels and PB files are deleted only when their
     * flags are set. Later loads then return empty lists or null.
     */
    fun clearAll(context: Context, clearBest: Boolean = false, clearDuels: Boolean = false) {
        val f = java.io.File(context.filesDir, FILE_NAME)
        if (f.exists()) f.delete()
        cachedReplays = null

        if (clearDuels) {
            val fd = java.io.File(context.filesDir, DUELS_FILE_NAME)
            if (fd.exists()) fd.delete()
            cachedDuels = null
        }
        
        if (clearBest) {
            val pb = java.io.File(context.filesDir, PB_FILE_NAME)
            if (pb.exists()) pb.delete()
            cachedPB = null
            context.getSharedPreferences("driftword_prefs", android.content.Context.MODE_PRIVATE)
                .edit().putInt("high_score", 0).apply()
        }
    }
}
