package com.telronix.ui.components

import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

/**
 * Fades a scrolling viewport's content as it nears the start and end edges.
 *
 * Two modes:
 *
 * - **Without [ground]**: the content is drawn into an offscreen layer and the
 *   fade uses `BlendMode.DstIn` to take alpha away from it, leaving transparency.
 * - **With [ground]**: the fade is painted over the content in that colour.
 */
fun Modifier.edgeFade(
    state: LazyListState,
    start: Dp,
    end: Dp,
    ground: Color? = null,
): Modifier = if (ground != null) {
    groundFade(state, start, end, ground)
} else {
    graphicsLayer {
        // Offscreen confines DstIn to this layer, so the fade clears the content's own pixels
        // instead of cutting through whatever is drawn behind it.
        compositingStrategy = CompositingStrategy.Offscreen
    }.drawWithCache {
        val edges = Edges(this, start, end, true, Color.Black)
        onDrawWithContent {
            // Content goes first because DstIn masks what is already in the layer. Drawing the
            // fade earlier would mask nothing.
            drawContent()
            edges.draw(state) { brush, topLeft, size ->
                drawRect(brush, topLeft, size, blendMode = BlendMode.DstIn)
            }
        }
    }
}


private fun Modifier.groundFade(
    state: LazyListState,
    start: Dp,
    end: Dp,
    ground: Color,
): Modifier = drawWithCache {
    val edges = Edges(this, start, end, false, ground)
    onDrawWithContent {
        drawContent()
        edges.draw(state) { brush, topLeft, size -> drawRect(brush, topLeft, size) }
    }
}


/**
 * Keeps items that are brought into view inside the [start] and [end] margins.
 */
@Composable
fun WithinMargins(
    start: Dp,
    end: Dp,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val startPx = with(density) { start.toPx() }
    val endPx = with(density) { end.toPx() }

    val spec = remember(startPx, endPx) {
        object : BringIntoViewSpec {
            override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
                val lead = startPx
                val trail = containerSize - endPx
                return when {
                    // Too large to fit between the margins: align it to the start margin.
                    size > trail - lead -> offset - lead
                    // The oversize check must stay first, or an item longer than the room would
                    // meet both edge rules.
                    offset < lead -> offset - lead
                    offset + size > trail -> offset + size - trail
                    else -> 0f
                }
            }
        }
    }

    CompositionLocalProvider(LocalBringIntoViewSpec provides spec, content)
}
