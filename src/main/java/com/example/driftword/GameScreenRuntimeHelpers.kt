package com.example.driftword

/**
 * Labels are uppercased and joined with no separator, so cells "d","r","i","f","t" give "DRIFT".
 */
fun List<HexCellModel>.acceptedWordFromPath(): String {
    return joinToString(separator = "") { cell ->
        cell.label.uppercase()
    }
}

fun visualStateFor(
    cell: HexCellModel,
    selectedCoords: Set<Pair<Int, Int>>,
    submissionState: SubmissionState,
    visualCoords: Set<Pair<Int, Int>> = emptySet(),
    visualState: SubmissionState = SubmissionState.NONE
): SubmissionState {
    // The selection wins. A cell in both sets with an active submission shows the submission
    // state, not the visual one.
    val coord = cell.row to cell.column

    // selected cells show the submission state while one is active
    if (
        coord in selectedCoords &&
        submissionState != SubmissionState.NONE
    ) {
        return submissionState
    }

    // otherwise cells in the visual set show the visual state
    if (
        coord in visualCoords &&
        visualState != SubmissionState.NONE
    ) {
        return visualState
    }

    return SubmissionState.NONE
}

/** One decimal place, always with a dot: 2.25f gives "2.3". */
fun Float.formatOneDecimal(): String = String.format(java.util.Locale.US, "%.1f", this)
