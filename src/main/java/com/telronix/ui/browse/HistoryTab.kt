/*
 * Defines the three history tabs, each pairing a tab icon with an empty-state icon and localized
 * label, heading and blurb chosen by exhaustive when branches; decode turns a stored name back
 * into a tab.
 */
package com.telronix.ui.browse

import androidx.compose.ui.graphics.vector.ImageVector
import com.telronix.i18n.L
import com.telronix.ui.icons.TmIcons

enum class HistoryTab(val icon: ImageVector) {
    Continue(TmIcons.play),
    WatchLater(TmIcons.clock),
    Watched(TmIcons.check);

    /**
     * WatchLater reuses its tab clock icon here, while the other two switch to circled variants.
     */
    val emptyIcon: ImageVector get() = when (this) {
        Continue -> TmIcons.playCircle
        WatchLater -> TmIcons.clock
        Watched -> TmIcons.checkCircle
    }

    /**
     * A getter, so each read fetches the current text from L rather than a value fixed at enum
     * creation.
     */
    val label: String get() = when (this) {
        Continue -> L.browseTabContinue
        WatchLater -> L.browseTabWatchLater
        Watched -> L.browseTabWatched
    }

    val heading: String get() = when (this) {
        Continue -> L.browseTabContinueHeading
        WatchLater -> L.browseTabWatchLaterHeading
        Watched -> L.browseTabWatchedHeading
    }

    val blurb: String get() = when (this) {
        Continue -> L.browseTabContinueBlurb
        WatchLater -> L.browseTabWatchLaterBlurb
        Watched -> L.browseTabWatchedBlurb
    }

    companion object {
        // Looked up by enum name, not ordinal. A null or unrecognized name
        // falls back to Continue.
        fun decode(name: String?): HistoryTab =
            entries.firstOrNull { it.name == name } ?: Continue
    }
}
