/*
 * Rebuilds the loaded lists, the optional recent list and the art map by passing each through
 * recheckAll or recheckOne on one shared answers map, returning them as a Triple in that order.
 */
package com.telronix.ui.browse

import com.telronix.data.MediaItem
import kotlinx.coroutines.CoroutineScope

// Rechecks the loaded, recent and art items, sharing one answers cache between all checks.
internal class RefreshLocalAvailability(
    private val loadedBefore: Map<Long, List<MediaItem>>,
    private val recentBefore: List<MediaItem>?,
    private val artBefore: Map<String, MediaItem>,
    private val answers: HashMap<Int, Boolean>,
    private val scope: CoroutineScope,
    private val model: HomeViewModel,
) {
    suspend operator fun invoke(): Triple<Map<Long, List<MediaItem>>, List<MediaItem>?, Map<String, MediaItem>> {
        val loaded = loadedBefore.mapValues { (_, items) -> answers.recheckAll(scope, model, items) }
        // A null recent list stays null and is not checked.
        val recent = recentBefore?.let { answers.recheckAll(scope, model, it) }
        val art = artBefore.mapValues { (_, item) -> answers.recheckOne(scope, model, item) }
        return Triple(loaded, recent, art)
    }
}
