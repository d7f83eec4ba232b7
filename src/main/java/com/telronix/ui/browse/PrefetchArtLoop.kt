package com.telronix.ui.browse

import com.telronix.online.OnlineMetadata
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * Launches one art prefetch per upcoming item on the IO dispatcher; [gate]
 * bounds how many of them run at once.
 */
internal fun CoroutineScope.prefetchArtLoop(
    items: List<Ahead>,
    gate: Semaphore,
    model: HomeViewModel,
    online: OnlineMetadata,
) {
    // All items launch at once. Extra coroutines wait for gate's permits, so gate alone limits
    // concurrent work.
    items.forEach { (item, show, logo) ->
        launch(Dispatchers.IO) {
            prefetchArtItem(gate, model, item, online, logo, show)
        }
    }
}
