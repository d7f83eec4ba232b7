/*
 * Computes the window offset for a tip popup relative to its anchor, using the rtl flag rather
 * than the passed layoutDirection. End places it beside the anchor and centres it vertically, with
 * no clamping. Other sides centre it horizontally within the window and prefer below or above,
 * flipping when the preferred side does not fit.
 */
package com.telronix.ui.components

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places the popup beside its anchor ([TipSide.End]) or centred below/above it, keeping it
 * horizontally inside the window in the latter case.
 */
internal class FocusTipPosition(
    private val side: TipSide,
    private val gap: Int,
    private val rtl: Boolean,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset = when (side) {
        TipSide.End -> {
            val x = if (rtl) {
                anchorBounds.left - gap - popupContentSize.width
            } else {
                anchorBounds.right + gap
            }
            val y = anchorBounds.top + (anchorBounds.height - popupContentSize.height) / 2
            IntOffset(x, y)
        }

        else -> {
            // The floor of 0 keeps coerceIn's range valid when the popup is wider than the window,
            // e.g. window 300, popup 400 gives x 0.
            val maxX = (windowSize.width - popupContentSize.width).coerceAtLeast(0)
            val x = (anchorBounds.left + (anchorBounds.width - popupContentSize.width) / 2)
                .coerceIn(0, maxX)
            val below = anchorBounds.bottom + gap
            val above = anchorBounds.top - gap - popupContentSize.height
            val y = if (side == TipSide.Below) {
                // This flips above only when below overflows the bottom and above fits, e.g.
                // height 800, bottom 700, gap 8, popup 200 gives 908 > 800.
                if (below + popupContentSize.height > windowSize.height && above >= 0) above else below
            } else {
                // Any side other than End or Below falls back to below when above would cross the
                // top, without checking the bottom.
                if (above < 0) below else above
            }
            IntOffset(x, y)
        }
    }
}
