package com.telronix.ui.browse

import com.telronix.data.ChatGrid
import com.telronix.data.ChatRepository
import com.telronix.data.PageQueries
import com.telronix.data.QueryKey
import com.telronix.data.Td
import java.util.concurrent.CancellationException

/**
 * Shows the cached grid for [key], fetching it through the cache first if needed, then hands
 * on to [pageMore].
 *
 * @param key the grid to show; nothing is shown once it is no longer the current [gridKey].
 */
internal suspend fun MediaListViewModel.showKeptGrid(key: QueryKey.ChatMedia) {
    // runCatching also catches cancellation, so the check below decides whether a cancellation
    // goes on or is dropped.
    val result = runCatching {
        cache.fetch(key) {
            // With an empty query the grid is rebuilt through PageQueries, without waiting for a
            // signed-in session.
            if (key.query.isEmpty()) {
                PageQueries.refreshGrid(key)
            } else {
                val session = Td.awaitAuthorizedSession()
                serverQuery = query
                val page = firstPage(ChatRepository(session.client))
                val head = page.copy(items = marked(page.items))

                // A grid built for a session that is no longer current ends as a cancellation, not
                // as a result.
                if (session.isCurrent()) ChatGrid.of(head, serverQuery) else throw CancellationException("signed out")
            }
        }
    }
    result.exceptionOrNull()?.let {
        // A cancellation is passed on only while [key] is still the grid asked for.
        if (it is CancellationException && key == gridKey()) throw it
    }
    // Any failure other than a passed-on cancellation ends here silently, as does a null result.
    val fresh = result.getOrNull() ?: return
    if (key != gridKey()) return

    // The cached copy is replaced only if nothing else replaced it in the meantime.
    val head = fresh.copy(items = marked(fresh.items))
    if (head.items != fresh.items) cache.update(key) { if (it === fresh) head else it }
    // When show returns false, only local availability is refreshed and no further pages are
    // requested.
    if (!show(head)) {
        refreshLocalAvailability()

        return
    }
    val session = Td.awaitAuthorizedSession()

    pageMore(session, ChatRepository(session.client), emptyList(), false, key)
}
