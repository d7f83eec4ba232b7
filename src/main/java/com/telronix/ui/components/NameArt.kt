package com.telronix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toOffset
import com.telronix.data.NameColour
import com.telronix.ui.theme.Tone
import kotlin.math.roundToInt

object NameArt {

    val onLetter: Color
        @Composable get() = Tone.onArt

    @Composable
    fun brushFor(name: String?): Brush = remember(name) {
        val (light, deep) = NameColour.pairOf(name)
        Brush.linearGradient(colors = listOf(Color(light), Color(deep)))
    }
}

private const val LETTERS_KEPT = 64
private const val GLOW_ALPHA = 0.1f

/**
 * Letter-and-gradient art for library tiles.
 *
 * [NameArtTile] draws the gradient tile for [name] and lets the caller paint the foreground
 * letter centered on top of it.
 */
@Composable
fun NameArtTile(
    name: String?,
    modifier: Modifier = Modifier,
    letter: @Composable () -> Unit,
) {
    val brush = NameArt.brushFor(name)
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(brush)
            .drawWithCache {
                // A soft white glow anchored top-left for depth
                val glow = Brush.radialGradient(
                    colors = listOf(Color.White.copy(alpha = GLOW_ALPHA), Color.Transparent),
                    center = Offset(size.width * 0.15f, size.height * 0.10f),
                    radius = maxOf(size.width, size.height) * 0.85f,
                )
                // Paints over the gradient background but under the letter; for a 200x100 tile the
                // glow centers at (30, 10) with radius 170.
                onDrawBehind { drawRect(glow) }
            },
        contentAlignment = Alignment.Center,
    ) { letter() }
}

/**
 * Draw a single letter centered in the available space.
 *
 * The letter is measured with a shared text measurer inside [drawWithCache], so the layout is
 * only rebuilt when the letter, the style, the measurer or the tile size change. An empty
 * letter draws nothing.
 */
@Composable
fun DrawnLetter(letter: String, style: TextStyle, modifier: Modifier = Modifier) {
    val fontResolver = LocalFontFamilyResolver.current
    val density = LocalDensity.current
    val direction = LocalLayoutDirection.current
    val measurer = LetterLayouts.measurer(fontResolver, density, direction)
    Spacer(
        modifier.fillMaxSize().drawWithCache {
            // Measuring happens in the cache block, so it reruns only when the letter, style,
            // measurer or tile size changes; an empty letter skips measuring entirely.
            val layout = if (letter.isEmpty()) null else measurer.measure(letter, style)
            val topLeft = layout?.let {
                // Centers on the tile size rounded to whole pixels, e.g. a 40x50 layout in a
                // 100x100 tile gets top-left (30, 25).
                Alignment.Center.align(
                    it.size,
                    IntSize(size.width.roundToInt(), size.height.roundToInt()),
                    layoutDirection,
                ).toOffset()
            }
            onDrawBehind {
                // Both are null together exactly when the letter is empty, so nothing is drawn
                // then.
                if (layout != null && topLeft != null) {
                    drawText(textLayoutResult = layout, topLeft = topLeft)
                }
            }
        },
    )
}
