package com.telronix.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Floating — tokens for floating layers: scrim alpha, border width and shapes.
 */
object Floating {
    /**
     * Applied by FloatingTone.scrim; at 0.6 the scrim color covers 60%, leaving 40% of the content
     * beneath showing through.
     */
    const val SCRIM_ALPHA: Float = 0.6f

    /** Thin border width for floating layers. */
    val border: Dp = 1.dp

    /** Centered floating windows: extraLarge corners. */
    val dialogShape: Shape = RoundedCornerShape(Corner.extraLarge)

    /** Bottom-anchored floating sheets: only the top corners are rounded. */
    val SheetShape: Shape = RoundedCornerShape(topStart = Corner.extraLarge, topEnd = Corner.extraLarge)

    /** Context menus / overlay panels: extraSmall corners. */
    val MenuShape: Shape = RoundedCornerShape(Corner.extraSmall)
}
