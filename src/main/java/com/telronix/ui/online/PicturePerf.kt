/*
 * Caps picture timing logs at a fixed count, shared across threads.
 */
package com.telronix.ui.online

import com.telronix.data.PerfLog
import java.util.concurrent.atomic.AtomicInteger

// Records only the first 16 timing marks.
internal object PicturePerf {
    private val left = AtomicInteger(16)
    fun note(what: String, since: Long) {
        // The value is tested before decrementing, so counts 16 down to 1 log.
        if (left.getAndDecrement() > 0) PerfLog.mark(what, since)
    }
}
