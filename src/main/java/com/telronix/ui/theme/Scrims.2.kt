package com.telronix.ui.theme

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * The foot scrim: a black vertical gradient that follows [Scrims.footCurve]
 * from its second stop down to the bottom edge. Nothing is painted above
 * that stop.
 */
fun Modifier.tileFootScrim(): Modifier = this.drawWithCache {
    val clear = Scrims.footCurve[1].first.toFloat()
    val top = size.height * clear
    // footCurve needs at least two stops. With clear 0.4, a stop at 0.7 becomes (0.7 − 0.4) / 0.6
    // = 0.5 of the painted band.
    val stops = Scrims.footCurve.drop(1).map { (at, op) ->
        // Each stop is a fraction of the whole cell; renormalise it to
        // the part this layer paints.
        ((at - clear) / (1f - clear)) to Color.Black.copy(alpha = op)
    }.toTypedArray()

    val brush = Brush.verticalGradient(
        colorStops = stops,
        startY = top,
        endY = size.height,
    )
    onDrawBehind {
        // Only the band from top to the bottom edge is drawn.
        drawRect(brush = brush, topLeft = Offset(0f, top), size = Size(size.width, size.height - top))
    }
}
