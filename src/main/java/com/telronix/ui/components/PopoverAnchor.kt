package com.telronix.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * Anchor for a popover: [modifier] records the control's live window rect into [bounds]
 * every time it is positioned.
 */
class PopoverAnchor {
    /**
     * Null until the control is first laid out.
     */
    var bounds: Rect? by mutableStateOf(null)
        private set

    /**
     * Window coordinates, refreshed on every positioning pass, so moves and resizes are picked up.
     */
    val modifier: Modifier = Modifier.onGloballyPositioned { bounds = it.boundsInWindow() }
}
