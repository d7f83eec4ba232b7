package com.telronix.ui.browse

import com.telronix.data.LessonSteps
import com.telronix.data.MediaItem
import com.telronix.data.SeriesShelf
import com.telronix.i18n.Messages

/** What the Continue-Watching card shows instead of the bare tile title: which
 *  *part* of the series/course is loaded ([label]), and what it's called ([title]).
 *  Items with no part get a null label. */
class ContinueWords(val label: String?, val title: String) {
    companion object {
        fun of(item: MediaItem, s: Messages): ContinueWords {
            // A series episode code takes precedence, and lesson parsing is reached only when no
            // episode number was found.
            SeriesShelf.episodeOf(item).let { p ->
                val code = p.episode?.let { e ->
                    p.season?.let { s.seriesEpisodeShort(it, e) } ?: s.seriesEpisode(e)
                }
                if (code != null) {
                    val title = p.title.ifBlank { SeriesShelf.tileTitle(item) }
                    // When the code already begins with the title, or there is no title, the code
                    // alone becomes the title so the name isn't shown twice.
                    return if (title.isBlank() || code.startsWith(title, ignoreCase = true))
                        ContinueWords(null, code)
                    else ContinueWords(code, title)
                }
            }
            LessonSteps.lessonOf(item)?.let { return ContinueWords(it.code, readable(it.course).ifBlank { SeriesShelf.tileTitle(item) }) }
            // No part found, so films show their poster title and everything else its tile title.
            return ContinueWords(null, if (SeriesShelf.isFilm(item)) SeriesShelf.posterTitle(item) else SeriesShelf.tileTitle(item))
        }
    }
}
