/*
 * Counter that RefreshGlyph keys its effect on; each kick bumps observable state and triggers one
 * spin.
 */
package com.telronix.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

class RefreshSpin {
    internal var kicks by mutableIntStateOf(0)

    fun kick() {
        kicks += 1
    }
}
