package com.telronix.ui.browse

import androidx.compose.ui.graphics.vector.ImageVector
import com.telronix.i18n.L
import com.telronix.ui.icons.TmIcons

/**
 * Chat-page ordering; [label] and [icon] present it in the UI.
 */
enum class ChatSort(val icon: ImageVector) {
    /** Most recently active first (the default). */
    Recent(TmIcons.clock),

    /** By name. */
    Name(TmIcons.sort);

    val label: String
        get() = when (this) {
            Recent -> L.browseSortRecent
            Name -> L.browseSortName
        }

    /** Encoded name → mode; unknown value → the default ([Recent]). */
    companion object {
        /**
         * Matching is exact and case-sensitive on the entry name, so renaming an entry sends
         * stored values to Recent.
         */
        fun decode(name: String): ChatSort = entries.firstOrNull { it.name == name } ?: Recent
    }

    /**
     * Flips between the only two modes; a third entry would also map to Recent.
     */
    val toggled: ChatSort get() = if (this == Recent) Name else Recent
}
