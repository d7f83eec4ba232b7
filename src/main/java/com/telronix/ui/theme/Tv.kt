package com.telronix.ui.theme

import androidx.compose.ui.unit.dp

/** Overscan-safe margins and focus clearance for TV layouts. */
object Tv {
    /**
     * 48 by 27 is a 16:9 ratio, matching the screen's proportions.
     */
    val safeH = 48.dp
    val safeV = 27.dp
    val FocusClearance = 8.dp
}
