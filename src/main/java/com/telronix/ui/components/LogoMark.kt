/*
 * Draws the brand mark on a square Canvas: a dark rounded tile, an inset screen holding a play
 * triangle, and a progress track with an accent fill and a round knob at its head. All shapes use
 * 1024-unit viewport coordinates scaled by the canvas width, and progress is called inside the
 * draw block and clamped to 0..1.
 */
package com.telronix.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import com.telronix.ui.theme.Tone

private val TILE = Color(0xFF1E1E28)

private val SCREEN = Color(0xFF0E0E12)

private val TRACK = Color(0xFF3A3A46)

private val INK = Color(0xFFEDEDF2)

/**
 * All coordinates share this space: u = canvas width / 1024, so at 48 px wide u = 0.046875 and the
 * bar start 128 lands at 6 px.
 */
private const val VIEWPORT = 1024f

private const val SCREEN_CORNER = 120f

private const val BAR_START = 128f
private const val BAR_END = 896f
private const val BAR_Y = 874.67f

/**
 * Fraction of the tile width, not viewport units; a 100 px tile gets a 22 px corner radius.
 */
const val TILE_CORNER = 0.22f

/**
 * Default progress; the head lands at 128 + 768 × 2/3 = 640 viewport units.
 */
const val RESTING = 2f / 3f

@Composable
fun LogoMark(size: Dp, modifier: Modifier = Modifier, progress: () -> Float = { RESTING }) {

    val accent = Tone.accent
    Canvas(
        modifier = modifier.size(size).semantics { contentDescription = "TelroNix" },
    ) {
        // Geometry is laid out on a 1024-unit square viewport and scaled by u.
        val u = this.size.width / VIEWPORT
        fun at(x: Float, y: Float) = Offset(x * u, y * u)

        drawRoundRect(
            color = TILE,
            topLeft = Offset.Zero,
            size = this.size,
            cornerRadius = CornerRadius(this.size.width * TILE_CORNER),
        )
        drawRoundRect(
            color = SCREEN,
            topLeft = at(64f, 64f),
            size = Size(896f * u, 682.67f * u),
            cornerRadius = CornerRadius(SCREEN_CORNER * u),
        )

        val tri = Path().apply {
            moveTo(426.67f * u, 277.33f * u)
            lineTo(618.67f * u, 405.33f * u)
            lineTo(426.67f * u, 533.33f * u)
            close()
        }
        drawPath(tri, INK, style = Fill)
        // Stroking the filled triangle with a round join rounds its corners and grows it by half
        // the stroke width.
        drawPath(tri, INK, style = Stroke(width = 42.67f * u, join = StrokeJoin.Round))

        val barW = 42.67f * u
        drawLine(TRACK, at(BAR_START, BAR_Y), at(BAR_END, BAR_Y), barW, cap = StrokeCap.Round)
        // Clamping keeps the head between the bar ends; progress 1.5 becomes 1, giving 896.
        val headX = BAR_START + (BAR_END - BAR_START) * progress().coerceIn(0f, 1f)
        drawLine(accent, at(BAR_START, BAR_Y), at(headX, BAR_Y), barW, cap = StrokeCap.Round)
        // The knob is drawn last so it sits over the accent line's rounded end.
        drawCircle(INK, radius = 85.33f * u, center = at(headX, BAR_Y))
    }
}
