/*
 * Immutable record of one game session (the board, found-word counts and lists, seeds, hint stars,
 * turn, reward tier and replay events) that checks the board's shape whenever it is built.
 */
package com.example.driftword

data class GameSessionState(
    val boardRows: List<String>,
    val successfulWords: Int = 0,
    val seededWordsFound: Int = 0,
    val nonSeededWordsFound: Int = 0,
    val seededWordsFoundList: List<String> = emptyList(),
    val nonSeededWordsFoundList: List<String> = emptyList(),
    val currentSeedWords: List<String> = emptyList(),
    val playedWordTimeline: List<PlayedWordReportEntry> = emptyList(),
    val hintStars: Int = 0,
    val turnNumber: Int = 0,
    val initialSeed: Long = 0,
    val currentSeed: Long = 0,
    val nextRollSeed: Long = 0,
    val rewardTier: Int = 0,
    val replayEvents: List<ReplayEvent> = emptyList()
) {
    /**
     * This also runs for copy(), since copy calls the primary constructor, so any update with a
     * wrongly shaped board throws IllegalArgumentException.
     */
    init {
        require(boardRows.size == GRID_SIZE) { "boardRows must contain $GRID_SIZE rows" }
        // Length counts the UTF-16 chars of each String.
        require(boardRows.all { it.length == WORD_LENGTH }) { "Each row must contain $WORD_LENGTH letters" }
    }
}
