/*
 * Draws a horizontal tab outline whose list-start side is rounded by a half-circle arc and whose
 * other side is a straight vertical edge, with the path reflected when the layout is
 * right-to-left.
 */
package com.telronix.ui.components

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * A tab whose start edge is a half-circle and whose end edge is a flat vertical drop.
 * Mirrored for RTL.
 */
internal object EdgeTabShape : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // The radius is half the height unless the width is smaller; at 100 wide by 40 high it is
        // 20, so the arc spans the full height.
        val radius = minOf(size.height / 2f, size.width)
        val path = Path()
        if (layoutDirection == LayoutDirection.Ltr) {
            path.moveTo(size.width, 0f)
            path.lineTo(radius, 0f)
            // Sweeping -180 degrees from 270 runs counter-clockwise from the top, through the
            // leftmost point, to the bottom.
            path.arcTo(Rect(0f, size.height / 2f - radius, radius * 2, size.height / 2f + radius), 270f, -180f, false)
            path.lineTo(size.width, size.height)
        } else {
            path.moveTo(0f, 0f)
            path.lineTo(size.width - radius, 0f)
            path.arcTo(
                Rect(
                    size.width - radius * 2, size.height / 2f - radius,
                    size.width, size.height / 2f + radius,
                ),
                270f, 180f, false,
            )
            path.lineTo(0f, size.height)
        }
        path.close()
        return Outline.Generic(path)
    }
}
