package com.telronix.ui.components

/** The three states of the update card's progress. */
sealed interface UpdateCardProgress {

    /** No progress. */
    data object None : UpdateCardProgress

    /** Progress unknown. */
    data object Unknown : UpdateCardProgress

    /** Known progress; [fraction] is the share done. */
    data class Part(val fraction: Float) : UpdateCardProgress
}
