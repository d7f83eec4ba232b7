package com.telronix.ui.theme

import com.telronix.data.UiScale

/**
 * Process-wide memory of the last UI scale delivered to [rememberUiScale].
 *
 * Later compositions seed from this value instead of doing a synchronous
 * DataStore read, so the first frame already uses the user's last choice.
 */
internal object UiScaleMemory {
    /**
     * Volatile so a write on one thread is seen by readers on others.
     */
    @Volatile
    var last: UiScale? = null
}
