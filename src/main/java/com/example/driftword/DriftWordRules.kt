/*
 * Precomputes every left-to-right strict path once, when the object initializes, then uses that
 * list both to validate an entered path and to find dictionary words on a board. From an even
 * column a step stays level or rises one row, and from an odd column it stays level or drops one.
 */
package com.example.driftword

object DriftWordRules {
    val strictPaths: List<List<BoardCell>> = buildAllStrictPaths()

    fun isStrictNextStep(from: BoardCell, to: BoardCell): Boolean =
        isStrictForwardStep(from, to)

    /**
     * Example: from (2,0) the next cells are (2,1) or (1,1), and from the odd column at (1,1) they
     * are (1,2) or (2,2).
     */
    fun isStrictForwardStep(from: BoardCell, to: BoardCell): Boolean {
        if (to.col != from.col + 1) return false
        return if (from.col % 2 == 0) {
            to.row == from.row || to.row == from.row - 1
        } else {
            to.row == from.row || to.row == from.row + 1
        }
    }

    /**
     * Accepted only if the path equals one of the precomputed ones, which all start in column 0.
     */
    fun isStrictInputPath(path: List<BoardCell>): Boolean {
        if (path.size != WORD_LENGTH) return false
        return path in strictPaths
    }

    fun findLegalWords(board: Array<CharArray>, dictionary: Set<String>): List<FoundWord> {
        requireBoard(board)

        // Results follow strictPaths order; two paths that spell the same word each yield a
        // FoundWord.
        return strictPaths.mapNotNull { path ->
            val word = lettersAt(board, path)
            if (word in dictionary) FoundWord(word, path) else null
        }
    }

    private fun lettersAt(board: Array<CharArray>, path: List<BoardCell>): String {
        return buildString {
            for (cell in path) {
                append(board[cell.row][cell.col])
            }
        }
    }

    private fun requireBoard(board: Array<CharArray>) {
        require(board.size == GRID_SIZE) { "Board must have 5 rows." }
        board.forEachIndexed { row, chars ->
            require(chars.size == WORD_LENGTH) { "Row $row must have 5 columns." }
        }
    }

    private fun buildAllStrictPaths(): List<List<BoardCell>> {
        val paths = mutableListOf<List<BoardCell>>()

        for (startRow in 0 until GRID_SIZE) {
            walkStrictPaths(
                paths = paths,
                row = startRow,
                col = 0,
                path = mutableListOf()
            )
        }

        return paths
    }

    private fun walkStrictPaths(
        paths: MutableList<List<BoardCell>>,
        row: Int,
        col: Int,
        path: MutableList<BoardCell>
    ) {
        // Backtracking over one shared list: the path is copied at column 4, and each call removes
        // its cell before returning.
        path.add(BoardCell(row, col))

        if (col == 4) {
            paths.add(path.toList())
            path.removeAt(path.lastIndex)
            return
        }

        val nextCol = col + 1
        val nextRows = if (col % 2 == 0) {
            listOf(row, row - 1)
        } else {
            listOf(row, row + 1)
        }

        for (nextRow in nextRows) {
            // Rows off the board are skipped, so starts near the edges yield fewer paths.
            if (nextRow in 0 until GRID_SIZE) {
                walkStrictPaths(paths, nextRow, nextCol, path)
            }
        }

        path.removeAt(path.lastIndex)
    }
}
