package com.telronix.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Whether the UI should draw its focus indicators right now.
 */
object FocusVisibility {
    /**
     * Compose state, so focus-visible readers recompose when this flips; starts true.
     */
    var visible by mutableStateOf(true)
}
