/*
 * Builds and caches horizontal gradient brushes that fade a lazy list's edges by how far it can
 * scroll each way. Pixel widths, total width and direction are fixed at construction from the
 * cache draw scope, so size, density or direction changes need a new instance. Draw runs per frame
 * and passes each brush, with its position and size, to the caller's painting callback.
 */
package com.telronix.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/**
 * Fades a list's scrollable left and right ends, either as a mask or into a ground colour.
 */
internal class Edges internal constructor(
    scope: CacheDrawScope,
    start: Dp,
    end: Dp,
    private val mask: Boolean,
    private val ground: Color,
) {
    private val startPx = with(scope) { start.toPx() }
    private val endPx = with(scope) { end.toPx() }
    private val rtl = scope.layoutDirection == LayoutDirection.Rtl
    private val width = scope.size.width
    /**
     * Logical start and end widths are swapped onto the physical left and right sides in
     * right-to-left layouts.
     */
    private val leftPx = if (rtl) endPx else startPx
    private val rightPx = if (rtl) startPx else endPx
    private val leftSize = Size(leftPx, scope.size.height)
    private val rightSize = Size(rightPx, scope.size.height)
    private val rightAt = Offset(width - rightPx, 0f)

    // The fade is identical every frame at a given scroll amount, so the brushes are cached.
    private var leftAmount = -1f
    private var leftBrush: Brush? = null
    private var rightAmount = -1f
    private var rightBrush: Brush? = null
    private val keep = if (mask) Color.Black else ground.copy(alpha = 0f)

    /**
     * At full amount, a mask turns fully transparent at the edge and hides content, while ground
     * mode paints the opaque ground colour over it.
     */
    private fun gone(amount: Float) =
        if (mask) Color.Black.copy(alpha = 1f - amount) else ground.copy(alpha = amount)

    /**
     * `draw` receives the brush, the top-left it lands at, and its size.
     */
    fun draw(state: LazyListState, draw: (Brush, Offset, Size) -> Unit) {
        // The fade ramps with scroll offset over the start width: with startPx 24 and offset 12 it
        // is 0.5, and coercing to at least 1 avoids dividing by zero.
        val travelled = if (state.firstVisibleItemIndex > 0) 1f
        else (state.firstVisibleItemScrollOffset / startPx.coerceAtLeast(1f)).coerceIn(0f, 1f)
        val back = if (state.canScrollBackward) travelled else 0f
        val forward = if (state.canScrollForward) 1f else 0f
        val fromStart = if (rtl) forward else back
        val fromEnd = if (rtl) back else forward
        if (fromStart > 0f && leftPx > 0f) {
            // A brush is rebuilt only when its amount changes or none exists yet, and the forward
            // amount is always 0 or 1.
            if (fromStart != leftAmount || leftBrush == null) {
                leftAmount = fromStart
                leftBrush = Brush.horizontalGradient(
                    0f to gone(fromStart), 1f to keep, startX = 0f, endX = leftPx,
                )
            }
            draw(leftBrush!!, Offset.Zero, leftSize)
        }
        if (fromEnd > 0f && rightPx > 0f) {
            if (fromEnd != rightAmount || rightBrush == null) {
                rightAmount = fromEnd
                rightBrush = Brush.horizontalGradient(
                    0f to keep, 1f to gone(fromEnd), startX = width - rightPx, endX = width,
                )
            }
            draw(rightBrush!!, rightAt, rightSize)
        }
    }
}
