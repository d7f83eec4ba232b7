package com.telronix.ui.browse

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.FeaturedPick
import com.telronix.data.SeriesShelf
import com.telronix.i18n.Messages
import com.telronix.online.MetaExtras
import com.telronix.online.MetaInfo
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.online.MetaScoresRow
import com.telronix.ui.online.rememberMetaExtras
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.rememberReducedMotion

/*
 * The text block and the page dots of the Home featured hero. Every string is a
 * [Messages] entry.
 */

/** The facts line (kind · year · genres · length, whichever resolved) for the
 *  featured title. Genres, season count and runtime come from [extras] when present.
 *  A series shows its season count ([Messages.metadataSeasons]) only when it has more
 *  than one numbered season; a film shows its runtime. */
internal fun featuredFactsLine(
    pick: FeaturedPick,
    meta: MetaInfo?,
    extras: MetaExtras?,
    s: Messages,
): String {
    val series = pick.series
    val ref = pick.item
    // Without metadata, the year comes from the picked item's episode.
    val year = meta?.year ?: SeriesShelf.episodeOf(ref).year
    // At most two genres are shown, and a blank result becomes null so it takes no slot in the
    // facts line.
    val genres = extras?.genres?.take(2)?.joinToString(", ")?.takeIf { it.isNotBlank() }
    // Server extras win over the local count, which counts only seasons numbered above zero and
    // shows only when there are two or more. Runtime minutes become seconds, e.g. 95 min gives
    // 5700 s; a zero or negative local duration shows no length.
    val length = if (series != null) {
        (extras?.seasons ?: series.seasons.count { it.number > 0 }.takeIf { it > 1 })
            ?.let(s::metadataSeasons)
    } else {
        (extras?.runtimeMin?.times(60L) ?: ref.durationSec.toLong().takeIf { it > 0 })
            ?.let(s.formatter::duration)
    }
    // Facts that did not resolve are dropped before joining, so the separator never appears
    // doubled or at either end.
    return listOf(
        if (pick.isShow) s.homeFeaturedSeries else s.homeFeaturedFilm,
        year?.toString(),
        genres,
        length,
    ).filterNotNull().joinToString(FACTS_SEPARATOR)
}

/**
 * The featured hero's text block: the [featuredFactsLine] line over the ratings row and
 * the synopsis, start-aligned or centred according to [textAlign]. The ratings render
 * through the shared [MetaScoresRow]; [scoreLines] / [scoreLogoHeight] are forwarded to
 * it. The synopsis shows only when it is non-empty and [overviewLines] is positive.
 */
@Composable
fun FeaturedInfo(
    pick: FeaturedPick,
    meta: MetaInfo?,
    modifier: Modifier = Modifier,
    overviewLines: Int = 3,
    textAlign: TextAlign = TextAlign.Start,
    scoreLogoHeight: Dp = 16.dp,
    scoreLines: Int = 1,
) {
    val s = LocalStrings.current
    val extras = rememberMetaExtras(meta)
    // Strings are part of the key, so a change of language rebuilds the line.
    val facts = remember(pick, meta, extras, s) { featuredFactsLine(pick, meta, extras, s) }
    // Trimming makes a whitespace-only synopsis count as empty.
    val overview = meta?.overview?.trim().orEmpty()
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment =
            if (textAlign == TextAlign.Center) Alignment.CenterHorizontally else Alignment.Start,
    ) {
        // Facts line, capped at one line.
        Text(
            facts,
            style = MaterialTheme.typography.bodyMedium,
            color = Tone.text,
            textAlign = textAlign,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The ratings row appears only once extras have resolved.
        if (extras != null) {
            MetaScoresRow(
                extras,
                maxLines = scoreLines,
                maxItems = 3,
                center = textAlign == TextAlign.Center,
                logoHeight = scoreLogoHeight,
            )
        }
        // `>0` lets a caller hide the synopsis entirely.
        if (overview.isNotEmpty() && overviewLines > 0) {
            Text(
                overview,
                style = MaterialTheme.typography.bodyMedium,
                color = Tone.muted,
                textAlign = textAlign,
                maxLines = overviewLines,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Active-dot width: a pill marks the current page. */
private val PILL_WIDTH = 24.dp
private val DOT_SIZE = 6.dp
private val DOT_GAP = 6.dp
/** Invisible vertical pad that enlarges each dot's touch target. */
private val TARGET_PAD = 8.dp
/** Separator between the facts (`" · "`). */
private const val FACTS_SEPARATOR = "  ·  "

/** Off-dot alpha. */
private const val OFF_ALPHA = 0.32f

/**
 * Page indicator for the carousel: the active pick's dot animates to [PILL_WIDTH] while
 * the rest stay round. [onPick] makes the dots clickable; without it the row carries no
 * semantics. [focusable] controls whether the clickable dots can take focus.
 */
@Composable
fun CarouselDots(
    count: Int,
    current: Int,
    modifier: Modifier = Modifier,
    onPick: ((Int) -> Unit)? = null,
    focusable: Boolean = true,
) {
    // With fewer than two picks there is nothing to page through, so no row is drawn.
    if (count < 2) return
    val s = LocalStrings.current
    Row(
        modifier =
            modifier.then(
                if (onPick == null) {
                    // Without [onPick] the dots are decoration only.
                    Modifier.clearAndSetSemantics {}
                } else {
                    Modifier
                },
            ),
        horizontalArrangement = Arrangement.spacedBy(0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // If current is outside 0 until count, every dot stays round.
        repeat(count) { index ->
            val active = index == current
            // Labels are 1-based, so index 0 of 5 reads as page 1 of 5. The remembered lambda
            // stays the same instance while pick and index are unchanged.
            Dot(
                active,
                s.homeFeaturedPage(index + 1, count),
                onPick?.let { pick -> remember(pick, index) { { pick(index) } } },
                focusable,
            )
        }
    }
}

@Composable
private fun Dot(active: Boolean, label: String, onTap: (() -> Unit)?, focusable: Boolean) {
    // Either the system setting or the app-wide flag turns animation off.
    val quiet = rememberReducedMotion() || Motion.reduced
    // Focus brightens an unselected dot instead of drawing a ring around it.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    // Reduced motion snaps the width instead of animating it.
    val width by
        animateDpAsState(
            targetValue = if (active) PILL_WIDTH else DOT_SIZE,
            animationSpec = Motion.standard(if (quiet) 0 else 400),
            label = "dotWidth",
        )
    val color =
        when {
            // Active is checked first, so focus never dims the selected dot.
            active -> Tone.text
            focused -> Tone.text.copy(alpha = 0.7f)
            else -> Tone.text.copy(alpha = OFF_ALPHA)
        }
    // The dot's ink fades rather than snaps.
    val ink by animateColorAsState(color, Motion.standard(Motion.Fast), label = "dotInk")
    // Without onTap the dot has no click handler, no focus and no semantics of its own.
    val clicked: Modifier =
        if (onTap == null) {
            Modifier
        } else
            Modifier
        // `canFocus = false` keeps the dot out of focus traversal.
                .focusProperties { this.canFocus = focusable }
                .clip(CircleShape)
                .clickable(interactionSource = source, indication = null, role = Role.Button, onClick = onTap)
                .semantics {
                    contentDescription = label
                    selected = active
                    role = Role.Button
                }
    // The clickable sits before the padding, so the padded area takes taps too. Each dot gets
    // DOT_GAP / 2 on both sides, which gives 6dp between dots because the row adds no spacing. The
    // target is 6 + 2 × 8 = 22dp tall.
    Box(
        // Invisible vertical pad so the dot keeps a larger touch target.
        modifier = Modifier.then(clicked).padding(horizontal = DOT_GAP / 2, vertical = TARGET_PAD),
        contentAlignment = Alignment.Center,
    ) {
        // Height stays at DOT_SIZE, so the circle clip turns the widened dot into a pill.
        Box(Modifier.width(width).height(DOT_SIZE).clip(CircleShape).background(ink))
    }
}
