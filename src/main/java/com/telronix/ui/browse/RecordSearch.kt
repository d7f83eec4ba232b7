package com.telronix.ui.browse

import kotlinx.coroutines.delay

/** Records the query only if it is still the current one after 1.5 seconds. */
suspend fun MediaListViewModel.recordSearch(searched: String, record: suspend (String) -> Unit) {
    delay(1_500)
    // If a newer query arrived during the delay, nothing is recorded. Failures in record are
    // swallowed.
    if (searched == query) runCatching { record(searched) }
}
