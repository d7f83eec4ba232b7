package com.telronix.ui.browse

import com.telronix.data.HomeCache

private class ClearHomeCache {
    operator fun invoke() {
        // Any exception from clearing is discarded, so callers carry on regardless.
        runCatching { HomeCache.clear() }
    }
}
