package com.telronix.ui.browse

import com.telronix.i18n.Messages

/** Caches the pickerCountAbout text per count so each count is formatted only once. */
internal class CountWords(private val s: Messages) {
    /**
     * One entry per distinct count, never cleared.
     */
    private val words = HashMap<Int, String>()
    fun about(videos: Int) = words.getOrPut(videos) { s.pickerCountAbout(videos) }
}
