/*
 * Turns a shelf entry's sort key into a short fast-scroll label. The label depends on the key's
 * type and the active video sort: a letter for names, a date, size or duration for positive
 * numbers, or a year.
 */
package com.telronix.ui.browse

import com.telronix.data.NameInitial
import com.telronix.data.ShelfEntry
import com.telronix.data.VideoSort
import com.telronix.data.VideoSorting
import com.telronix.i18n.Messages

object ScrollLabels {

    fun video(entry: ShelfEntry, sort: VideoSort, s: Messages): String? =
        when (val value = VideoSorting.placedBy(entry, sort)) {
            null -> null
            is String -> letter(value)
            is Int -> when (sort) {
                // The Int is scaled by 1000 into a Long before formatting, so 1700 becomes
                // 1700000. A value of zero or below gives no label.
                VideoSort.Newest, VideoSort.Oldest ->
                    if (value > 0) s.formatter.date(value * 1000L) else null
                VideoSort.Year -> value.toString()
                else -> null
            }
            is Long -> when (sort) {
                VideoSort.Size -> if (value > 0) s.formatter.size(value) else null
                VideoSort.Longest -> if (value > 0) s.formatter.duration(value) else null
                else -> null
            }
            else -> null
        }

    fun letter(name: String): String? {
        val initial = NameInitial.of(name) ?: return null
        // Any initial starting with a digit falls under a single "#" label. A name with no initial
        // gets no label.
        return if (initial.first().isDigit()) "#" else initial
    }
}
