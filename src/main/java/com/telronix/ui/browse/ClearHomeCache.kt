/*
 * Empties the shared home cache when invoked, and ignores any exception it throws.
 */
package com.telronix.ui.browse

import com.telronix.data.HomeCache

internal class ClearHomeCache {
    operator fun invoke() {
        runCatching { HomeCache.clear() }
    }
}
