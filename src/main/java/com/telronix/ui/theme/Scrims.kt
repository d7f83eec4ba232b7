package com.telronix.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/**
 * One language for every scrim: an eased alpha curve that starts from
 * nothing, swims through the middle, and settles in colour, so the fade
 * shows no visible seam the way a flat ramp would.
 *
 * Each piece (bottom, header top, tile foot, side rails) uses its own stop
 * list and window.
 */
object Scrims {

    // Fraction of the window each alpha is reached at (0 = starts, 1 = settles).
    internal val LongCurve = listOf(
        0.00f to 0f,      // where the fade starts: nothing
        0.16f to 0.04f,   // warming: a breath
        0.32f to 0.14f,   // just arriving
        0.50f to 0.34f,   // halfway
        0.68f to 0.62f,   // dense
        0.84f to 0.84f,   // nearly solid
        1.00f to 1.00f,   // solid all the way down
    )

    /**
     * Bottom scrim: fades in over [height] and reaches full scrim colour
     * at the bottom edge.
     */
    @Composable
    fun bottomLong(height: Dp): Brush {
        // Converted to pixels because LongBrush reads a positive reach as pixels.
        val h = with(LocalDensity.current) { height.toPx() }
        return LongBrush(Tone.scrim, h, Edge.Bottom)
    }

    // Inverted curve for the top: dense at the top edge, settled by
    // HEADER_SHARE, then falling to nothing at the end of the band.
    const val HEADER_SHARE = 0.85f
    /**
     * 1 / 0.85 ≈ 1.176. A 100px band scaled by this is about 117.6px, with the 0.85 stop landing
     * at 100px.
     */
    const val HEADER_REACH = 1f / HEADER_SHARE
    internal val TopCurve = listOf(
        0.00f to 0.74f,   // dense at the top
        0.40f to 0.70f,   // still solid
        0.85f to 0.66f,   // settled
        0.90f to 0.42f,   // descending
        0.95f to 0.16f,   // nearly gone
        1.00f to 0.00f,
    )

    /** Top scrim spanning the whole drawn area. */
    val headerTop: Brush =
        Brush.verticalGradient(
            colorStops = *TopCurve.map { (at, a) -> at to Color.Black.copy(alpha = a) }.toTypedArray(),
        )

    /**
     * Top scrim in screen space: the fade owns the full [height] and falls
     * to zero at its end.
     */
    fun headerTop(height: Float): Brush =
        Brush.verticalGradient(
            colorStops = *TopCurve.map { (at, a) -> at to Color.Black.copy(alpha = a) }.toTypedArray(),
            startY = 0f,
            endY = height,
        )

    /**
     * The top 45% stays fully clear. Alpha then jumps to 0.70 within the next 15%.
     */
    internal val FootCurve = listOf(
        0.00f to 0.00f,              // nothing
        0.45f to 0.00f,              // still nothing
        0.60f to 0.70f,              // ramping in
        1.00f to 0.95f,              // near-opaque at the bottom
    )

    /**
     * Tile foot: clear over the upper part of the tile, then darkening
     * toward the bottom edge.
     */
    val tileFoot: Brush =
        Brush.verticalGradient(
            colorStops = *FootCurve.map { (at, a) -> at to Color.Black.copy(alpha = a) }.toTypedArray(),
        )

    /**
     * Side scrim starting at the start edge (mirrors in RTL). [reach] is a
     * share of the width, handed to the brush negated to mark it as
     * relative; [cap] scales the curve's alpha.
     */
    @Composable
    fun startLong(reach: Float = START_REACH, cap: Float = START_CAP): Brush {
        val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
        val edge = if (rtl) Edge.Right else Edge.Left
        // A negative argument here would arrive positive and be read as pixels.
        return LongBrush(Tone.scrim, -reach, edge, cap)
    }

    // Default share of the width for the side scrim, and its alpha cap.
    const val START_REACH = 0.72f
    /**
     * The settled alpha at the edge becomes 0.82, and the halfway alpha becomes 0.34 * 0.82 ≈
     * 0.28.
     */
    const val START_CAP = 0.82f

    private enum class Edge { Bottom, Left, Right }

    // A negative reach is a share of the width; a positive one is in pixels.
    private class LongBrush(
        val color: Color,
        val reach: Float,
        val edge: Edge,
        val cap: Float = 1f,
    ) : ShaderBrush() {

        override fun createShader(size: Size): Shader {
            // Negative reach is a share of the width, even for Bottom. For example, -0.72 on a
            // 400px-wide area gives r = 288px.
            val r = if (reach < 0f) size.width * -reach else reach
            val (from, to) = when (edge) {
                // Zero at height - r, settling to solid at the bottom edge.
                Edge.Bottom -> Offset(0f, size.height - r) to Offset(0f, size.height)
                // Runs from r back to 0, so the alpha is solid at the left edge and zero at r.
                Edge.Left   -> Offset(r, 0f) to Offset(0f, 0f)
                // Mirror of Left: zero at width - r, solid at the right edge.
                Edge.Right  -> Offset(size.width - r, 0f) to Offset(size.width, 0f)
            }
            // Colours and stops come from the same list, so their counts always match, as the
            // shader requires.
            return LinearGradientShader(
                from = from,
                to = to,
                // One colour, its alpha following the long curve scaled by cap.
                colors = LongCurve.map { (_, a) -> color.copy(alpha = a * cap) },
                colorStops = LongCurve.map { (step, _) -> step },
            )
        }

        /**
         * Field-wise equality lets a brush rebuilt on each recomposition compare equal to the
         * previous one.
         */
        override fun equals(other: Any?): Boolean =
            other is LongBrush && other.color == color && other.reach == reach &&
                other.edge == edge && other.cap == cap
        override fun hashCode(): Int =
            ((color.hashCode() * 31 + reach.hashCode()) * 31 + edge.hashCode()) * 31 + cap.hashCode()
    }
}

/**
 * The foot scrim: a black vertical gradient that follows [Scrims.FootCurve]
 * from its second stop down to the bottom edge. Nothing is painted above
 * that stop.
 */
fun Modifier.tileFootScrim(): Modifier = this.drawWithCache {
    val clear = Scrims.FootCurve[1].first.toFloat()
    val top = size.height * clear
    // footCurve needs at least two stops. With clear 0.4, a stop at 0.7 becomes (0.7 − 0.4) / 0.6
    // = 0.5 of the painted band.
    val stops = Scrims.FootCurve.drop(1).map { (at, op) ->
        // Each stop is a fraction of the whole cell; renormalise it to
        // the part this layer paints.
        ((at - clear) / (1f - clear)) to Color.Black.copy(alpha = op)
    }.toTypedArray()

    val brush = Brush.verticalGradient(
        colorStops = *stops,
        startY = top,
        endY = size.height,
    )
    onDrawBehind {
        // Only the band from top to the bottom edge is drawn.
        drawRect(brush = brush, topLeft = Offset(0f, top), size = Size(size.width, size.height - top))
    }
}
