package com.telronix.ui.browse

/** What the meta line shows. */
sealed interface MetaLine {
    data object Empty : MetaLine

    /**
     * Only Waiting carries data; the other cases are data objects.
     */
    data class Waiting(val share: Float) : MetaLine

    data object Facts : MetaLine

    data object Scores : MetaLine
}
