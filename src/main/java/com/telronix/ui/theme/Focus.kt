package com.telronix.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Focus — widths used by focus indicators.
 */
object Focus {
    /**
     * At these values Edge is one dp thicker than Ring.
     */
    val Edge: Dp = 3.dp
    val Ring: Dp = 2.dp
}
