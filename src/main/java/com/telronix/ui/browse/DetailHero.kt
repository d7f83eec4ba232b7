package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Tone
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import com.telronix.ui.components.PlayPress
import com.telronix.ui.components.isTouch
import com.telronix.ui.components.Micro
import com.telronix.ui.components.pressScale
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import com.telronix.ui.components.SkeletonBox
import com.telronix.ui.components.rememberShimmer
import com.telronix.ui.components.rememberToggleTick
import com.telronix.ui.components.SwapIcon
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.danger
import androidx.compose.ui.draw.drawWithContent
import kotlin.ranges.coerceIn
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.rememberTextMeasurer
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.focusRing
import kotlin.math.max
import com.telronix.data.MediaItem
import com.telronix.data.SplitPieces
import com.telronix.ui.components.ProgressLine
import com.telronix.data.WatchPoint
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.platform.LocalDensity
import com.telronix.data.DetailAction
import com.telronix.i18n.Messages
import com.telronix.ui.components.ArtBackdrop
import com.telronix.ui.components.BackdropSource
import com.telronix.ui.theme.Scrims
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

const val BACKDROP_SHARE = 1.0f

const val PARALLAX = 0.5f

const val PLAY_PILL_TAG = "play-pill"

/** Turns a minute of the working ring around a play pill. */
internal const val WrapSpinRpm = 60

private const val MIN_WORD_SCALE = 0.8f


@Composable
fun FactLine(
    facts: List<Fact>,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.labelLarge,
) {
    // An empty list emits nothing at all, so no layout node takes up space.
    if (facts.isEmpty()) return
    val dot = Tone.muted
    // Dots between facts; a fact that starts a new row goes without one.
    Layout(
        modifier = modifier,
        measurePolicy = FactLineMeasurePolicy,
        content = {
            facts.forEach { fact ->
                Box(
                    Modifier
                        .size(4.dp)
                        .clip(CircleShape)
                        .background(dot)
                )
                // A chip is drawn with a border and ignores accent.
                when {
                    fact.chip -> Text(
                        fact.text,
                        modifier = Modifier
                            .border(1.dp, Tone.muted.copy(alpha = 0.6f), RoundedCornerShape(Corner.extraSmall))
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                        color = Tone.text,
                        maxLines = 1,
                        style = style,
                    )

                    else -> Text(
                        fact.text,
                        color = if (fact.accent) Tone.accent else Tone.text,
                        style = style,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        },
    )
}

/**
 * Dp.Unspecified leaves the pill's width without an upper bound.
 */
private val HeroPillMax = Dp.Unspecified

/** The focusable play pill on the detail hero; shows a spinner while a play press is starting. */
@Composable
fun HeroPill(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    large: Boolean = false,
) {
    // On non-touch devices there is no ripple or press scale. The focus fill is the only feedback.
    val isTv = !isTouch()
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusVisibleAsState()
    // Ink flips with focus so the text and icon keep contrast against the focus fill.
    val ink = if (focused) Tone.onFocusFill else Tone.onHero
    // Clip comes before background and clickable so the fill and ripple follow the circle. Padding
    // comes last so it stays inside the clickable area.
    val pillBase = modifier
        .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
        .testTag(PLAY_PILL_TAG)
        .widthIn(max = HeroPillMax)
        .heightIn(min = if (isTv) 48.dp else if (large) 56.dp else 52.dp)
        .then(if (large) Modifier.widthIn(min = 176.dp) else Modifier)
        .then(if (isTv) Modifier else Modifier.pressScale(source, Micro.PillPressScale))
        .clip(CircleShape)
        .background(if (focused) Tone.focusFill else Tone.hero)
        .clickable(
            interactionSource = source,
            indication = if (isTv) null else LocalIndication.current,
            onClick = onClick,
        )
        .padding(start = if (large) 24.dp else 20.dp, top = 6.dp, end = if (large) 30.dp else 24.dp, bottom = 6.dp)
    Row(
        modifier = pillBase,
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Swap the play glyph for a rotating ring while a launch is pending.
        Crossfade(targetState = PlayPress.starting, label = "heroPillBusy") { busy ->
            if (busy) {
                HeroSpinner(ink, if (large) 18.dp else 17.dp)
            } else {
                // The label text already names the action, so the icon has no description.
                Icon(icon, contentDescription = null, tint = ink, modifier = Modifier.size(if (large) 22.dp else 20.dp))
            }
        }
        Text(label, color = ink, fontWeight = FontWeight.Bold, maxLines = 2, style = if (large) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleSmall)
    }
}

/** A small edge-to-edge ring spinning at [WrapSpinRpm] — the launch "working" acknowledgement on
 *  the hero play button. Purely cosmetic. */
@Composable
private fun HeroSpinner(color: Color, size: Dp) {
    val rotation = remember { Animatable(0f) }
    // Keyed on color, so a focus change restarts the loop. The remembered Animatable keeps the
    // angle across that restart.
    LaunchedEffect(color) {
        while (true) {
            // Each lap targets the current angle plus 360, so a restarted loop continues from the
            // same angle instead of snapping back to 0.
            rotation.animateTo(
                rotation.value + 360f,
                animationSpec = tween(1000 * 60 / maxOf(1, WrapSpinRpm), easing = LinearEasing),
            )
        }
    }
    Canvas(
        modifier = Modifier
            .size(size)
            .graphicsLayer { rotationZ = rotation.value },
    ) {
        val stroke = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
        // The stroke is centred on the arc path and extends 1dp outward. Insetting 2dp per side
        // keeps it inside the canvas.
        val inset = 4.dp.toPx()
        drawArc(
            color = color,
            startAngle = 0f,
            sweepAngle = 300f,
            useCenter = false,
            topLeft = Offset(inset / 2, inset / 2),
            size = Size(this.size.width - inset, this.size.height - inset),
            style = stroke,
        )
    }
}

/**
 * The power-row action: a round icon with a caption below it on touch
 * devices, a pill-shaped row with icon and label on the TV.
 * [focusRequester], when given, is attached to the button unless it is
 * ghosted.
 *
 * A [ghost]ed action keeps its slot but becomes inert: it fades out, is
 * hidden from accessibility and does not click.
 */
@Composable
fun RoundAction(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    destructive: Boolean = false,
    detail: String? = null,
    focusRequester: FocusRequester? = null,
    /* Caption shown under the round button; defaults to [label]. */
    short: String = label,
    /**
     * Non-null makes this a state button: a click plays the toggle tick
     * for this value before running the action.
     */
    toggles: Boolean? = null,
    /**
     * Non-null draws a download ring around the round button.
     */
    progress: Float? = null,
    ghost: Boolean = false,
    /**
     * With [ghost] on, the button is covered by a shimmering skeleton
     * while its state is loading.
     */
    waiting: Boolean = false,
    enabled: Boolean = true,
) {
    if (ghost && waiting) {
        // The ghosted button still renders beneath the shimmer.
        Box(modifier, contentAlignment = Alignment.TopStart) {
            // Recursion stops here: the inner call leaves waiting false, and gets no modifier,
            // focus requester or detail, so it only holds the ghost's slot size under the
            // skeleton.
            RoundAction(label, icon, onClick, short = short, ghost = true)
            val shimmer = rememberShimmer()
            // On touch the 48dp circle with 4dp top padding lines up with the round button inside
            // the column's 4dp vertical padding. On TV the skeleton covers the whole pill instead.
            if (isTouch()) SkeletonBox(
                shimmer,
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 4.dp)
                    .size(48.dp),
                CircleShape,
            )
            else SkeletonBox(shimmer, Modifier.matchParentSize(), CircleShape)
        }
        return
    }
    val tv = !isTouch()
    val source = remember { MutableInteractionSource() }
    // Focus only counts while it is visible, so touch input leaves no highlight.
    val focused by source.collectIsFocusVisibleAsState()
    // Fades a ghosted button out.
    val shown by animateFloatAsState(
        targetValue = if (ghost) 0f else 1f,
        animationSpec = Motion.standard(),
        label = "roundActionShown",
    )
    // Alpha is applied in a layer rather than by removing the button, so a ghost keeps its size
    // and siblings do not shift while it fades.
    val presence = modifier.graphicsLayer { alpha = shown }.then(
        if (ghost) Modifier.clearAndSetSemantics { } else Modifier,
    )
    // A ghost is never handed the requester, so requesting focus cannot land on an invisible,
    // inert button.
    val focusMark = if (focusRequester != null && !ghost) {
        Modifier.focusRequester(focusRequester)
    } else {
        Modifier
    }
    // Clicks stay enabled for any non-ghost so a disabled button remains focusable. Only the
    // handler becomes a no-op.
    val tap: () -> Unit = if (enabled) onClick else ({})
    // Surface-level disable: a control stays focusable but announces unavailable.
    val gate = if (enabled) Modifier else Modifier.semantics(mergeDescendants = false) { disabled() }
    if (tv) {
        // Focus is checked first, so a focused disabled or destructive pill still reads in the
        // on-focus colour. Destructive colouring applies only when enabled.
        val toneC = when {
            focused -> Tone.onFocusFill
            !enabled -> Tone.muted
            destructive -> Tone.danger
            else -> Tone.text
        }
        // A focused destructive pill fills with the danger colour, not the usual focus fill.
        val fill = when {
            focused && destructive -> danger
            focused -> Tone.focusFill
            else -> Tone.surfaceHigh
        }
        // With no indication, focus on TV shows only through the fill and text colours chosen
        // above.
        Row(
            modifier = presence.then(focusMark)
                .heightIn(min = 48.dp)
                .clip(CircleShape)
                .background(fill)
                .clickable(
                    interactionSource = source,
                    indication = null,
                    enabled = !ghost,
                    onClick = tap,
                )
                .then(gate)
                .padding(start = 16.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The label text beside the icon carries the meaning, so the icon adds no description
            // of its own.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = toneC,
            )
            Text(
                text = label,
                color = toneC,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        return
    }
    // Disabled wins over destructive, so a disabled destructive action reads as muted.
    val color = when {
        !enabled -> Tone.muted
        destructive -> Tone.danger
        else -> Tone.text
    }
    val tick = rememberToggleTick()
    Column(
        modifier = presence
            .then(focusMark)
            .width(RoundActionWidth)
            .clip(RoundedCornerShape(Corner.medium))
            .clickable(
                interactionSource = source,
                // Indication follows the disabled switch: a disabled role
                // should not flash.
                indication = if (enabled) LocalIndication.current else null,
                enabled = !ghost,
                onClick = {
                    if (enabled) {
                        // The tick plays before the action runs.
                        toggles?.let(tick)
                        onClick()
                    }
                },
            )
            .then(
                // Announces the label and, when given, the detail as its state.
                if (ghost) Modifier else Modifier.semantics {
                    // A null detail sets no state description, so only the label is announced.
                    contentDescription = label
                    if (detail != null) stateDescription = detail
                },
            )
            .then(gate)
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The ring comes before the clip, so the circle clip does not cut it. Press scaling comes
        // earlier still and also shrinks the ring.
        Box(
            modifier = Modifier
                .size(48.dp)
                .pressScale(source)
                .downloadRing(progress)
                .clip(CircleShape)
                .background(
                    when {
                        focused -> Tone.focusFill
                        else -> Tone.surfaceHigh
                    },
                )
                .border(
                    1.dp,
                    // Focus wears the fill instead of the outline.
                    when {
                        focused -> Color.Transparent
                        else -> Tone.outline
                    },
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            SwapIcon(
                icon,
                if (focused) Tone.onFocusFill else color,
                22.dp,
            )
        }
        // Captions are sized against the shared width rather than their own, so sibling buttons
        // use matching styles.
        val fit = fitLongestWord(
            short, MaterialTheme.typography.labelSmall, RoundActionWidth,
        )
        // Long captions wrap to at most three lines before the ellipsis.
        Text(
            text = short,
            style = fit,
            color = color,
            textAlign = TextAlign.Center,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Shared width of the touch round actions; [fitLongestWord] sizes every
 *  caption against it so sibling buttons match. */
internal val RoundActionWidth = 60.dp

// Download-ring modifier: animates the ring's visibility and sweep, reads the theme colours,
// and draws the ring over its content. A null progress hides the ring.
@Composable
fun Modifier.downloadRing(progress: Float?): Modifier {
    val shown by animateFloatAsState(
        if (progress != null) 1f else 0f,
        animationSpec = Motion.standard(Motion.Normal),
        label = "ringShown",
    )
    // Clamped so out-of-range progress still draws at most a full circle. A null progress animates
    // the sweep back to zero while the ring fades out.
    val sweep by animateFloatAsState(
        (progress ?: 0f).coerceIn(0f, 1f),
        animationSpec = Motion.standard(Motion.Slow),
        label = "ringSweep",
    )
    val accent = Tone.accent
    val track = Tone.outline
    return drawWithContent {
        drawContent()
        // Reading the animated value here, inside the draw lambda, means its changes only redraw
        // the ring rather than recomposing the caller.
        val alpha = shown
        if (alpha > 0f) {
            val stroke = 2.dp.toPx()
            drawCircle(
                color = track.copy(alpha = alpha),
                style = Stroke(width = stroke),
            )
            // Starts at twelve o'clock and sweeps clockwise; a sweep of 0.25 draws 90 degrees.
            drawArc(
                startAngle = -90f,
                sweepAngle = 360f * sweep,
                color = accent.copy(alpha = alpha),
                useCenter = false,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
    }
}

@Composable
fun Synopsis(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    lines: Int? = null,
    holdLines: Boolean = false,
) {

    val strings = LocalStrings.current
    val isTv = !isTouch()
    val cutAt = lines ?: if (isTv) 4 else 3
    // Keying on text resets the open and cut flags when different text arrives.
    var open by remember(text) { mutableStateOf(false) }
    var cut by remember(text) { mutableStateOf(false) }

    val interaction = remember { MutableInteractionSource() }
    val isFocused by interaction.collectIsFocusVisibleAsState()
    val shape = RoundedCornerShape(Corner.small)

    val tappable = cut || open
    val base = modifier
        .clip(shape)
        .background(if (isFocused) Tone.surfaceHigh else Color.Transparent)
        .focusRing(isFocused, shape)
    val clickable = if (tappable) {
        base.clickable(
            interactionSource = interaction,
            indication = if (isTv) null else LocalIndication.current,
        ) { open = !open }
    } else {
        base
    }

    val textMeasurer = rememberTextMeasurer()
    val baseStyle = LocalTextStyle.current.merge(style)
    val measurePolicy = MeasurePolicy { measurables, constraints ->

        val unconstrained = constraints.copy(minWidth = 0, minHeight = 0)
        val paragraph = measurables[0].measure(unconstrained)

        // While collapsed, check whether the text needs more than cutAt lines.
        if (!open) {
            val available = if (constraints.hasBoundedWidth) constraints.maxWidth else paragraph.width
            // The displayed Text is already capped at cutAt lines, so a separate measurement with
            // the same style and width is needed to tell whether the full text runs past that
            // limit.
            val overflowed = textMeasurer.measure(
                text = text,
                style = baseStyle,
                maxLines = cutAt,
                overflow = TextOverflow.Ellipsis,
                constraints = androidx.compose.ui.unit.Constraints(maxWidth = available),
            ).hasVisualOverflow
            // Measure runs on every layout pass, so the state is written only when the result
            // changes; each write recomposes, updating the toggle's visibility and click handling.
            if (overflowed != cut) cut = overflowed
        }
        // With holdLines the toggle is measured even while invisible, so its row is always
        // reserved and the height does not jump when it appears.
        val shouldShowToggle = cut || open || holdLines
        val toggle = if (shouldShowToggle) measurables[1].measure(unconstrained) else null

        val gap = 2.dp.roundToPx()
        val width = max(paragraph.width, toggle?.width ?: 0)
        // The 2dp gap counts only when the toggle is present: a 60px paragraph with a 20px toggle
        // at density 2 gives 60 + 4 + 20 = 84px.
        val height = paragraph.height + (toggle?.let { gap + it.height } ?: 0)
        layout(width, height) {
            paragraph.placeRelative(0, 0)
            toggle?.placeRelative(0, paragraph.height + gap)
        }
    }

    Layout(
        content = {
            Text(
                text = text,
                style = style,
                color = Tone.text,
                maxLines = if (open) Int.MAX_VALUE else cutAt,
                overflow = TextOverflow.Ellipsis,
                minLines = if (holdLines && !open) cutAt else 1,
            )
            Text(
                text = if (open) strings.commonLess else strings.commonMore,
                // The toggle keeps its space but stays hidden and silent until it can act.
                modifier = Modifier
                    .graphicsLayer { alpha = if (cut || open) 1f else 0f }
                    .then(if (tappable) Modifier else Modifier.clearAndSetSemantics {}),
                style = MaterialTheme.typography.labelLarge,
                color = Tone.accent,
                fontWeight = FontWeight.SemiBold,
            )
        },
        modifier = clickable.padding(horizontal = if (isTv) 6.dp else 0.dp, vertical = 2.dp),
        measurePolicy = measurePolicy,
    )
}

private val RESUME_LINE = 140.dp

/**
 * "Left to watch": a progress line plus the time remaining, on one row.
 * Shows nothing when the item is finished or hasn't been started.
 */
@Composable
fun ResumeLine(
    watched: WatchPoint?,
    finished: Boolean,
    durationSec: Int,
    modifier: Modifier = Modifier,
) {
    if (finished || watched == null || watched.fraction <= 0f) return

    val s = LocalStrings.current
    val leftSec =
        when {
            // The watch point's own duration wins over durationSec. Integer division drops the
            // remainder, so 90,500 ms left shows as 90 s.
            watched.durationMs > 0L -> (watched.durationMs - watched.positionMs) / 1000
            // Fallback when the watch point has no duration of its own. For example, 600 s minus
            // 125,400 ms (125 s after truncation) gives 475 s.
            durationSec > 0 -> durationSec - watched.positionMs / 1000
            else -> 0L
        }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProgressLine(watched.fraction, Modifier.width(RESUME_LINE))
        // leftSec can be zero or negative when the position runs past the duration. The line still
        // shows, but the text does not.
        if (leftSec > 0L) {
            Text(
                s.browseTimeLeft(s.formatter.duration(leftSec)),
                style = MaterialTheme.typography.labelLarge,
                color = Tone.muted,
                maxLines = 1,
            )
        }
    }
}

// Line on the missing pieces of a joined item. Nothing is shown when the item
// isn't joined, or when no line comes back for it.
@Composable
fun PiecesMissingLine(
    item: MediaItem,
    modifier: Modifier = Modifier,
) {
    if (!item.isJoined) return
    val s = LocalStrings.current
    // Keyed on s as well as item, so the line is worked out again when the strings change.
    val line = remember(item, s) { SplitPieces.missingLine(item) } ?: return
    Text(
        line,
        style = MaterialTheme.typography.labelLarge,
        color = Tone.muted,
        maxLines = 2,
        modifier = modifier,
    )
}

// Default height of the bottom scrim over a page backdrop.
internal val BACKDROP_FADE = 200.dp

@Composable
internal fun PageBackdrop(source: BackdropSource, modifier: Modifier = Modifier, fromStart: Boolean = false, fade: Dp = BACKDROP_FADE) {
    Box(modifier) {
        // Layers paint in order: the art first, then the start scrim, then the bottom scrim over
        // both.
        ArtBackdrop(source, Modifier.fillMaxSize())
        // Darken from the start edge.
        if (fromStart) Box(Modifier.fillMaxSize().background(Scrims.startLong()))
        // Darken the bottom.
        Box(Modifier.fillMaxSize().background(Scrims.bottomLong(fade)))
    }
}

// Height for a tall backdrop: a share of the width, clamped per mode (online or local), and capped at
// two-thirds of the given height.
internal fun tallBackdropHeight(width: Dp, height: Dp, online: Boolean): Dp {
    val floor = if (online) 420.dp else 280.dp
    val ceil = if (online) 760.dp else 520.dp
    val factor = if (online) 1.33f else 0.9f
    val wanted = (width * factor).coerceIn(floor, ceil)
    // The cap applies after the clamp, so a short height can push the result below the floor.
    // Online, width 400dp gives 532dp, but with height 600dp the 396dp cap wins.
    return wanted.coerceAtMost(height * 0.66f)
}

// Localized label for a round action: by its typed action first, else by matching its label.
internal fun roundLabel(row: DetailRow, s: Messages): String = when (row.action) {
    // Typed actions take priority. Any other action falls through to matching by label.
    DetailAction.StartOver -> s.detailRoundRestart
    DetailAction.MarkWatched -> s.detailRoundWatched
    DetailAction.MarkUnwatched -> s.detailRoundUnwatched
    DetailAction.AddWatchLater -> s.detailRoundWatchLater
    DetailAction.RemoveWatchLater -> s.detailRoundRemove
    DetailAction.Download -> s.detailRoundDownload
    DetailAction.SaveToDownloads -> s.detailRoundSave
    DetailAction.InDownloads -> s.detailRoundDownloaded
    DetailAction.RemoveDownload -> s.detailRoundDelete
    DetailAction.CancelDownload -> s.detailRoundStop
    DetailAction.SelectVideos -> s.detailRoundSelect
    DetailAction.OpenElsewhere -> s.detailRoundOpenWith
    DetailAction.CopyLink -> s.detailRoundLink
    DetailAction.OpenChat -> s.detailRoundChat
    DetailAction.SplitCopy -> s.detailRoundSplit
    DetailAction.JoinCopies -> s.detailRoundJoin
    DetailAction.WrongMatch -> s.detailRoundWrongMatch
    DetailAction.UseMatch -> s.detailRoundUseMatch
    DetailAction.ChoosePoster -> s.posterRound
    DetailAction.Rename -> s.detailRoundRename
    else -> roundLabel(row.label, s)
}

internal fun roundLabel(label: String, s: Messages): String = when (label) {
    // Compares against localized strings. The first equal branch wins, and unmatched labels pass
    // through unchanged.
    s.metadataTrailer -> s.detailRoundTrailer
    s.detailStartOver -> s.detailRoundRestart
    s.metadataTurnOn -> s.detailRoundShowInfo
    s.seriesDownloadSeason -> s.detailRoundSeason
    s.seriesDownloadUnwatched -> s.detailRoundUnseen
    else -> label
}

// Shrinks a label's font size, down to 80%, only when its longest word is wider than the given width,
// so the label does not break mid-word.
@Composable
internal fun fitLongestWord(text: String, style: TextStyle, width: Dp): TextStyle {
    val measurer = rememberTextMeasurer()
    val widthPx = with(LocalDensity.current) { width.toPx() }
    // Keyed on the pixel width, so a density change recomputes the size.
    return remember(text, style, widthPx) {
        // Splits on single spaces only. Empty or all-space text gives 0, which keeps the style
        // unchanged.
        val longest = text.split(' ').filter { it.isNotEmpty() }
            .maxOfOrNull { measurer.measure(it, style, softWrap = false, maxLines = 1).size.width } ?: 0
        // Scale is the width over the longest word, floored at 0.8. A 150px word in 100px gives
        // 0.67, raised to 0.8, so such a word can still overflow.
        if (longest <= widthPx) style else style.copy(fontSize = style.fontSize * (widthPx / longest).coerceAtLeast(MIN_WORD_SCALE))
    }
}

/** Clears the semantics of the synopsis's decorative part. */
private fun clearSynopsisSemantics(clearAndSetSemantics: SemanticsPropertyReceiver) {}

private fun synopsisOpen(open: MutableState<Boolean>) = open.value

private fun setSynopsisOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun synopsisCut(cut: MutableState<Boolean>) = cut.value

private fun setSynopsisCut(cut: MutableState<Boolean>, value: Boolean) {
    cut.value = value
}

/** Visible only while the text is cut off or opened. */
private fun GraphicsLayerScope.synopsisLayerAlpha(cut: MutableState<Boolean>, open: MutableState<Boolean>) { alpha = if (synopsisCut(cut) || synopsisOpen(open)) 1f else 0f }

private fun synopsisFocused(focused: State<Boolean>) = focused.value

/** The pill's icon, or a spinner in its place while busy. */
@Composable
private fun heroPillContent(icon: ImageVector, ink: Color, busy: Boolean) {
    if (busy) {
        // The 24dp box matches the icon's size, so switching to the spinner does not resize the
        // pill.
        Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
            androidx.compose.material3.CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = ink,
                strokeWidth = 2.5.dp,
            )
        }
    } else {
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = ink)
    }
}

/** Opacity of the round action. */
private fun GraphicsLayerScope.roundActionAlpha(shown: State<Float>) { alpha = shown.value }

private fun disabledRoundActionSemantics(semantics: SemanticsPropertyReceiver) { semantics.disabled() }

private fun clearRoundActionSemantics(clearAndSetSemantics: SemanticsPropertyReceiver) {}

/** Describes the action by its label and, if present, its detail. */
private fun roundActionDescription(label: String, detail: String?, semantics: SemanticsPropertyReceiver) { semantics.contentDescription = listOfNotNull(label, detail).joinToString(". ") }

/** Draws the content, then the ring's full track and, once there is progress, its arc from the top. */
private fun ContentDrawScope.drawDownloadRing(track: Color, accent: Color, shown: State<Float>, sweep: State<Float>) {
    // The content is drawn first so the ring sits over it, and it still shows when the ring is
    // hidden.
    drawContent()
    val trail = shown.value
    if (trail <= 0f) return
    val stroke = 2.5.dp.toPx()
    val inset = stroke / 2f
    // Shrinking by one stroke width and offsetting by half keeps the stroke, which is centred on
    // the arc's edge, inside the bounds. With a 48px box and a 5px stroke, the arc is 43px square
    // at (2.5, 2.5).
    val arcSize = Size(size.width - stroke, size.height - stroke)
    val topLeft = Offset(inset, inset)
    val cap = Stroke(width = stroke, cap = StrokeCap.Round)
    // The full track fades in with the same alpha as the progress arc.
    drawArc(track, 0f, 360f, useCenter = false, topLeft = topLeft, size = arcSize, alpha = trail, style = cap)
    if (sweep.value > 0f) {
        // -90° starts the arc at twelve o'clock, since 0° points right. A sweep of 0.25 covers 90°
        // and ends at three o'clock.
        drawArc(
            accent, -90f, 360f * sweep.value, useCenter = false,
            topLeft = topLeft, size = arcSize, alpha = shown.value, style = cap,
        )
    }
}
