package com.telronix.data

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.max
import kotlin.math.min

/**
 * Scales [source] down to [width] by repeated halving, keeping its
 * aspect ratio. A bitmap that is already no wider is returned as is.
 */
fun shrink(source: ImageBitmap, width: Int): ImageBitmap {
    // Each pass draws into a new bitmap, so the source bitmap is never drawn into.
    var current = source
    while (current.width > width) {
        // Clamping to width makes the last step land exactly on it: 1000 to 300 goes 1000, 500,
        // 300.
        val scaledWidth = max(width, current.width / 2)
        // The height keeps the width ratio and is computed in Long so the product cannot overflow
        // Int. It is kept at least 1, so 1000x600 halves to 500x300.
        val scaledHeight = max(1, (current.height.toLong() * scaledWidth / current.width).toInt())
        val halved = ImageBitmap(scaledWidth, scaledHeight)
        val canvas = Canvas(halved)
        val paint = Paint().apply { filterQuality = FilterQuality.Low }
        canvas.drawImageRect(
            current,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(current.width, current.height),
            dstOffset = IntOffset.Zero,
            dstSize = IntSize(scaledWidth, scaledHeight),
            paint = paint,
        )
        current = halved
    }
    return current
}

/**
 * Scales [source] up to [width] by repeated doubling, keeping its
 * aspect ratio. A bitmap that is already at least as wide is returned as is.
 */
fun grow(source: ImageBitmap, width: Int): ImageBitmap {
    var current = source
    while (current.width < width) {
        // Clamping to width makes the last step stop exactly at it: 100 to 300 goes 100, 200, 300.
        val scaledWidth = min(width, current.width * 2)
        val scaledHeight =
            max(1, (current.height.toLong() * scaledWidth / current.width.coerceAtLeast(1)).toInt())
        val doubled = ImageBitmap(scaledWidth, scaledHeight)
        val canvas = Canvas(doubled)
        val paint = Paint().apply { filterQuality = FilterQuality.Low }
        canvas.drawImageRect(
            current,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(current.width, current.height),
            dstOffset = IntOffset.Zero,
            dstSize = IntSize(scaledWidth, scaledHeight),
            paint = paint,
        )
        current = doubled
    }
    return current
}
