/*
 * Loads a tab-separated word list once into a shared singleton, keyed by the trimmed, upper-cased
 * word, and answers lookups against it. Property initializers run top to bottom: the entry map
 * feeds the derived word sets, and those feed the per-column letter bags and the init checks.
 * Random picks draw seed words from EASY and MID entries, and draw letters by how often each
 * letter appears at each position among those seeds.
 */
package com.example.driftword

import java.util.Locale
import kotlin.random.Random

class Dictionary private constructor() {

    private val entriesByWord: Map<String, DictionaryEntry> = loadEntries()

    val seedWords: List<String> = entriesByWord.values
        .asSequence()
        .filter { it.rarity == WordRarity.EASY || it.rarity == WordRarity.MID }
        .map { it.word }
        .sorted()
        .toList()

    val commonPlayableWords: Set<String> = entriesByWord.values
        .asSequence()
        .filter { it.rarity == WordRarity.EASY }
        .map { it.word }
        .toSet()

    val acceptanceWords: Set<String> = entriesByWord.keys

    // EASY + MID words.
    val qualityPlayableWords: Set<String> = entriesByWord.values
        .asSequence()
        .filter { it.rarity == WordRarity.EASY || it.rarity == WordRarity.MID }
        .map { it.word }
        .toSet()

    // 16-bit hash over the sorted word list, identifying this dictionary's contents.
    val fingerprint: Int = entriesByWord.keys.sorted()
        .fold(0L) { hash, word -> (hash * 31) + word.hashCode() }
        .let { (it xor (it ushr 32)).toInt() and 0xFFFF }

    /**
     * Must stay below seedWords, because building the bags reads that list, and declaring it
     * earlier would read the list before it is assigned.
     */
    private val columnBags: List<List<Char>> = buildColumnBags()

    /**
     * Construction fails with IllegalArgumentException when no accepted or no seed words load, so
     * the random pickers never index an empty list.
     */
    init {
        require(acceptanceWords.isNotEmpty()) { "dictionary.tsv loaded zero accepted words." }
        require(seedWords.isNotEmpty()) {
            "dictionary.tsv loaded zero easy/mid seed words. Check the zipf_frequency column."
        }
    }

    fun isValid(word: String): Boolean = normalizeWord(word) in acceptanceWords

    fun rarityFor(word: String): WordRarity {
        return entriesByWord[normalizeWord(word)]?.rarity ?: WordRarity.UNKNOWN
    }

    fun zipfFrequencyFor(word: String): Float {
        return entriesByWord[normalizeWord(word)]?.zipfFrequency ?: 0f
    }

    fun randomSeedWord(random: Random = Random.Default): String {
        return seedWords[random.nextInt(seedWords.size)]
    }

    fun randomDistinctSeedWord(excluding: String, random: Random = Random.Default): String {
        val normalizedExcluding = normalizeWord(excluding)
        // With a single seed word no distinct pick exists, so that word is returned even if it
        // matches the excluded one.
        if (seedWords.size <= 1) return randomSeedWord(random)
        var next = randomSeedWord(random)
        var attempts = 0
        // After 24 failed retries it falls back to the first sorted seed that differs; seeds are
        // unique map keys, so two or more seeds always give a distinct result.
        while (next == normalizedExcluding && attempts < 24) {
            next = randomSeedWord(random)
            attempts++
        }
        return if (next == normalizedExcluding) {
            seedWords.firstOrNull { it != normalizedExcluding } ?: next
        } else {
            next
        }
    }

    fun randomWeightedLetterForColumn(column: Int, random: Random = Random.Default): Char {
        // Out-of-range columns are clamped, so -3 reads bag 0 and 9 reads bag 4.
        val safeColumn = column.coerceIn(0, 4)
        val bag = columnBags[safeColumn]
        return bag[random.nextInt(bag.size)]
    }

    private fun loadEntries(): Map<String, DictionaryEntry> {
        val result = LinkedHashMap<String, DictionaryEntry>()
        DriftWordDictionaryAssets.openDictionaryReader().use { reader ->
            reader.lineSequence().forEachIndexed { index, rawLine ->
                val line = rawLine.trim()
                if (line.isEmpty()) return@forEachIndexed

                val parts = line.split('\t')
                if (parts.size < 2) return@forEachIndexed
                // Skip a header row.
                if (index == 0 && parts[0].equals("word", ignoreCase = true)) {
                    return@forEachIndexed
                }

                val word = normalizeWord(parts[0])
                // The check runs after upper-casing, so lowercase rows pass, while digits,
                // accented letters or other lengths are skipped.
                if (word.length != WORD_LENGTH || !word.all { it in 'A'..'Z' }) {
                    return@forEachIndexed
                }

                // A missing or unparseable frequency becomes 0f rather than dropping the word.
                val zipf = parts[1].trim().toFloatOrNull() ?: 0f
                // A repeated word overwrites the earlier row's values but keeps its first
                // insertion position.
                result[word] = DictionaryEntry(
                    word = word,
                    zipfFrequency = zipf,
                    rarity = WordRarity.fromZipf(zipf)
                )
            }
        }
        return result
    }

    private fun buildColumnBags(): List<List<Char>> {
        val bags = (0 until WORD_LENGTH).map { mutableListOf<Char>() }
        // Duplicates are kept on purpose, which gives the weighting: if 3 of 10 seeds have 'S'
        // here, 'S' is drawn with probability 3/10.
        seedWords.forEach { word ->
            word.forEachIndexed { index, char ->
                bags[index].add(char)
            }
        }
        // A position with no letters falls back to a uniform A–Z bag, so a draw never hits an
        // empty list.
        return bags.map { bag -> bag.ifEmpty { ('A'..'Z').toList() } }
    }

    private fun normalizeWord(word: String): String {
        return word.trim().uppercase(Locale.ROOT)
    }

    companion object {
        @Volatile
        private var instance: Dictionary? = null

        fun get(): Dictionary {
            // The volatile read skips the lock once the instance is built, and the second check
            // inside the lock stops two threads from each building a copy.
            return instance ?: synchronized(this) {
                instance ?: Dictionary().also { instance = it }
            }
        }
    }
}
