package com.telronix.ui.browse

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import com.telronix.online.MetaExtras
import com.telronix.online.MetaInfo
import com.telronix.online.OnlineMetadata
import com.telronix.ui.components.SkeletonBox
import com.telronix.ui.components.isTouch
import com.telronix.ui.components.rememberShimmer
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.online.MetaScoresRow
import com.telronix.ui.online.MetaState
import com.telronix.ui.online.metaFactsLine
import com.telronix.ui.online.metaPeopleLine
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone
import kotlin.math.max
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal const val FIRST_PAINT_HOLD_MS = 200L

private val META_LINE_GAP = 4.dp

/**
 * First-paint gate: true once [ready] holds, or once [FIRST_PAINT_HOLD_MS] has
 * passed since [key] changed, whichever comes first.
 */
@Composable
internal fun rememberFirstPaint(key: Any, ready: Boolean): Boolean {
    // When the content is already ready as the key changes, the gate starts open and the effect
    // below does nothing.
    var open by remember(key) { mutableStateOf(ready) }
    // Lets the running effect see later values of ready without restarting the hold timer.
    val latest by rememberUpdatedState(ready)
    LaunchedEffect(key) {
        if (open) return@LaunchedEffect
        // The wait ends when ready turns true or after the hold, whichever is first. A timeout
        // yields null and is ignored, so the gate opens either way.
        withTimeoutOrNull(FIRST_PAINT_HOLD_MS) {
            snapshotFlow { latest }.first { it }
        }
        open = true
    }
    // Readiness shows in the same frame instead of waiting for the effect to set open.
    return open || ready
}

/**
 * Keeps the tallest height measured at the current width, so the slot never
 * shrinks when its content gets shorter. With [bottom] the content is placed
 * at the bottom of the held height.
 */
@Composable
internal fun Modifier.neverShrink(bottom: Boolean = false): Modifier {
    // This is a plain holder rather than snapshot state, so updating it during measurement never
    // triggers recomposition. It lives as long as this modifier's call site.
    val held = remember { HeldHeight() }
    return layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        // A new width starts a fresh measurement.
        if (constraints.maxWidth != held.width) {
            held.width = constraints.maxWidth
            // Heights measured at an old width do not apply, so the floor restarts from this
            // measurement.
            held.tallest = 0
        }
        held.tallest = max(held.tallest, placeable.height)

        // The held height still respects the incoming bounds, so a tighter maximum can shrink the
        // slot.
        val height = held.tallest.coerceIn(constraints.minHeight, constraints.maxHeight)
        layout(placeable.width, height) {
            // With a held height of 60 and content 40 tall, the content is placed at 20, leaving
            // the gap above it.
            val top = if (bottom) height - placeable.height else 0
            placeable.placeRelative(0, top)
        }
    }
}

/**
 * A bottom-start aligned title slot that never shrinks. Under [hold] the slot is
 * floored at [height], and the empty space lies above the title.
 */
@Composable
internal fun TitleSlot(
    height: Dp,
    hold: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The held minimum is applied before neverShrink, so the content is measured at least that
    // tall and sits at the bottom.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .then(if (hold) Modifier.heightIn(min = height) else Modifier)
            .neverShrink(bottom = true),
        contentAlignment = Alignment.BottomStart,
    ) {
        content()
    }
}

/**
 * Up to two metadata lines: the facts line (year and extras facts) and the
 * scores row. Under [hold] both slots are kept even when empty; while extras
 * are unsettled or the year is pending, missing lines show skeletons.
 */
@Composable
internal fun DetailMetaLines(
    extras: MetaState<MetaExtras>,
    year: Int?,
    hold: Boolean,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    yearPending: Boolean = false,
    runtime: Boolean = true,
    seasons: Boolean = true,
) {
    val strings = LocalStrings.current
    val value = extras.value
    val facts = listOfNotNull(
        year?.toString(),
        value?.let { metaFactsLine(it, strings, runtime, seasons) },
    ).joinToString("  ·  ").takeIf { it.isNotBlank() }
    val scored = value != null && (value.scores.isNotEmpty() || value.rating != null)
    val waiting = !extras.settled || yearPending
    // Nothing to show and no slot to keep.
    if (!hold && facts == null && !scored) return
    val lineHeight = lineHeightOf(style)
    // While waiting, each missing line is a skeleton of the given width share.
    val lines = if (waiting) listOf(
        if (facts != null) MetaLine.Facts else MetaLine.Waiting(0.62f),
        if (scored) MetaLine.Scores else MetaLine.Waiting(0.4f),
    ) else listOfNotNull(
        if (facts != null) MetaLine.Facts else null,
        if (scored) MetaLine.Scores else null,
    )
    // Under hold there are always two rows. Rows beyond the known lines stay empty, so a lone
    // scores row takes the first row.
    val count = if (hold) 2 else lines.size
    // The shimmer is only created while a skeleton is on screen.
    val shimmer = if (lines.any { it is MetaLine.Waiting }) rememberShimmer() else null
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(META_LINE_GAP),
    ) {
        repeat(count) { at ->
            val line = lines.getOrNull(at) ?: MetaLine.Empty
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(lineHeight),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The crossfade is keyed on the line kind, so a change in the facts text alone
                // does not animate.
                Crossfade(line, animationSpec = Motion.standard(), label = "metaLine") { shown ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .wrapContentHeight(unbounded = true),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        when (shown) {
                            // During a crossfade the outgoing line can still be drawn after its
                            // data is gone, so every branch tolerates null.
                            MetaLine.Facts -> facts?.let {
                                Text(it, color = Tone.muted, style = style, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            MetaLine.Scores -> value?.let { MetaScoresRow(it, maxLines = 1) }
                            is MetaLine.Waiting -> shimmer?.let { live ->
                                SkeletonBox(live, Modifier.fillMaxWidth(shown.share).height(lineHeight * 0.6f))
                            }
                            MetaLine.Empty -> Unit
                        }
                    }
                }
            }
        }
    }
}

/** A muted line of people credits; shows nothing when there are none. */
@Composable
internal fun MetaPeopleLine(extras: MetaExtras?, modifier: Modifier = Modifier) {
    val extras = extras ?: return
    val line = metaPeopleLine(extras, LocalStrings.current) ?: return
    Text(
        line,
        modifier = modifier,
        color = Tone.muted,
        style = MaterialTheme.typography.bodyMedium,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * The synopsis slot. Without text and without [hold] nothing is shown. A held
 * slot without text keeps its height with an invisible reference line, and
 * while [waiting] shimmering skeleton lines are drawn over it.
 */
@Composable
internal fun SynopsisSlot(
    text: String?,
    waiting: Boolean,
    hold: Boolean,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    lines: Int? = null,
) {
    if (text == null && !hold) return
    // Only a waiting slot animates.
    val shimmer = if (text == null && waiting) rememberShimmer() else null
    // The slot keeps its tallest height, so placeholder and text swapping does not make the layout
    // below jump.
    Box(modifier = modifier.neverShrink(), contentAlignment = Alignment.TopStart) {
        Crossfade(text, animationSpec = Motion.standard(), label = "synopsis") { shown ->
            shown?.let { Synopsis(it, style = style, lines = lines, holdLines = hold) }
                ?: Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    // Invisible reference line that gives the slot its height.
                    Box(Modifier.alpha(0f).clearAndSetSemantics { }, contentAlignment = Alignment.TopStart) {
                        // A one-space synopsis at the same style and line count sets the slot
                        // height, without being drawn or read out.
                        Synopsis(" ", style = style, lines = lines, holdLines = true)
                    }
                    shimmer?.let { live ->
                        val lineHeight = lineHeightOf(style)
                        // Without a line count, touch layouts draw 3 skeleton lines and others 4.
                        val slots = lines ?: if (isTouch()) 3 else 4
                        Column(Modifier.matchParentSize(), verticalArrangement = Arrangement.Top) {
                            repeat(slots) { slot ->
                                Box(
                                    modifier = Modifier.fillMaxWidth().height(lineHeight),
                                    contentAlignment = Alignment.CenterStart,
                                ) {
                                    SkeletonBox(
                                        live,
                                        Modifier
                                            .fillMaxWidth(if (slot == slots - 1) 0.55f else 0.94f)
                                            .height(lineHeight * 0.55f),
                                    )
                                }
                            }
                        }
                    }
                }
        }
    }
}

/**
 * Whether a logo may still be shown: false when online metadata is off or the
 * provider answered without a logo; true while the lookup is still unanswered.
 */
@Composable
internal fun logoMayCome(meta: MetaState<MetaInfo>): Boolean {
    val online = OnlineMetadata.current ?: return false
    if (!online.settings.collectAsState().value.enabled) return false
    // Without info, a logo may still come only while the lookup is unsettled.
    val info = meta.value ?: return !meta.settled
    // A null peek means no logo answer is known yet, so the logo is still possible.
    val answer = online.peekLogo(info) ?: return true
    return answer.url != null
}

/** The line height of [style] in dp, falling back to 1.43 times the font size. */
@Composable
internal fun lineHeightOf(style: TextStyle): Dp {
    val density = LocalDensity.current
    // A 14sp font with no line height gives 20.02sp.
    val sp = if (style.lineHeight.isSpecified) style.lineHeight else style.fontSize * 1.43f
    return with(density) { sp.toDp() }
}

/** A shimmering placeholder filling the poster slot. */
@Composable
internal fun PosterPlaceholder(modifier: Modifier = Modifier) {
    SkeletonBox(
        rememberShimmer(),
        modifier.fillMaxSize(),
        RoundedCornerShape(Corner.medium),
    )
}

/** The tallest height a slot has had at its current width; a new width starts over. */
internal class HeldHeight {
    var width: Int = -1
    var tallest: Int = 0
}
