package com.telronix.ui.browse

import com.telronix.data.ShowReached
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

// Fetches a show's files, or takes them from the cache, and publishes the ones within limits.
internal class RequestShow(
    private val show: ShowReached,
    private val model: HomeViewModel,
) {
    suspend operator fun invoke(): HomeFetches.Outcome {
        // Cached lists stay fresh for ten minutes; stale entries are evicted when a new list is stored.
        val now = System.currentTimeMillis()
        val items = HomeViewModel.showCache[show.key]?.takeIf { now - it.first < 600_000L }?.second ?: run {
            val fetched = try {
                model.source.showMedia(show.chatId, show.item.messageId, show.searchFor)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Throwable) {
                return HomeFetches.Outcome.of(e)
            }
            // Eviction runs only when a list is stored, so a cache hit never shrinks the map.
            HomeViewModel.showCache.entries.removeAll { now - it.value.first >= 600_000L }
            HomeViewModel.showCache[show.key] = now to fetched
            fetched
        }

        // The full list stays cached; only the filtered part is published, adding or replacing
        // this show's entry.
        val kept = model.withinLimits(items)
        model.found.update { it + (show.key to kept) }
        return HomeFetches.Outcome.Done
    }
}
