package com.telronix.ui.browse

import androidx.compose.ui.focus.FocusRequester

/** Focus requesters of a page's episodes, keyed by id, and which one has focus. Focus is
 *  requested directly against the requester of whichever episode the key names. */
internal class EpisodeFocus {
    private val requesters = HashMap<String, FocusRequester>()
    var focused: String? = null
        private set

    fun attach(id: String, requester: FocusRequester) { requesters[id] = requester }

    fun detach(id: String, requester: FocusRequester) {
        // Remove only if the entry is still this requester, so a late detach cannot drop a newer
        // attach for the same id.
        if (requesters[id] === requester) {
            requesters.remove(id)
            if (focused == id) focused = null
        }
    }

    fun changed(id: String, has: Boolean) {
        if (has) focused = id else if (focused == id) focused = null
    }

    fun request(id: String): Boolean {
        val requester = requesters[id] ?: return false
        // A throwing requestFocus yields false.
        return runCatching { requester.requestFocus() }.isSuccess
    }
}
