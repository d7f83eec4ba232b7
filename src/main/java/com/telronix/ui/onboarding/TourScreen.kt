/*
 * Draws one page of an onboarding tour: numbered instruction lines, plus a screenshot with
 * matching numbered badges placed on it. TourScreen reads the current page and position from the
 * shared TourProgress. It gets the copy and badge points for the current device form, and it wires
 * Next, Back and Skip to state.next, state.back and onDone. Wide layouts put text and picture side
 * by side, while narrow ones stack them in one scroll. Picture scales each fractional badge point
 * to its measured size, so list number i and badge number i always match.
 */
package com.telronix.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telronix.data.DeviceForm
import com.telronix.ui.components.deviceForm
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.nav.BackHandler
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.delay

/**
 * Diameter of every badge, used both to draw it and to keep badges inside the picture.
 */
private val BADGE = 28.dp

// Share of the badge size by which a badge is moved up and left of its point.
private const val OUTSIDE = 0.85f

@Composable
fun TourScreen(
    state: TourProgress,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    before: Int = 0,
    groups: List<Int> = listOf(state.pages.size),
    /**
     * Back action on the tour's first page. Null makes Back finish the tour.
     */
    onBackFromFirst: (() -> Unit)? = null,
) {
    val s = LocalStrings.current
    val form = deviceForm()
    val page = state.page
    val copy = s.tourCopy(page, form)
    val badges = TourBadges.of(page, form)

    val focus = remember { FocusRequester() }
    var focusedOn by remember { mutableStateOf<TourPage?>(null) }

    // next() returning false means there is no further page, so Next on the last page ends the
    // tour through onDone.
    val advance = remember(state, onDone) { { if (!state.next()) onDone() } }
    // On the first page, the caller's onBackFromFirst goes to StepFrame as is, and may be null.
    val back: (() -> Unit)? = if (!state.isFirst) remember(state) { { state.back() } } else onBackFromFirst
    // System Back falls back to onDone when back is null, so Back on the first page without a
    // callback finishes the tour.
    val backAction = remember(back, onDone) { { back?.invoke() ?: onDone() } }
    BackHandler(onBack = backAction)

    // before shifts the step number within a longer flow. For example, before = 3 and index 1 give
    // position 4 across groups.
    StepFrame(
        group = s.tourLabel,
        position = FlowPosition(before + state.index, groups),
        primary = if (state.isLast) s.setupDone else s.setupNext,
        onPrimary = advance,
        onBack = back,
        onSkipAll = if (state.isLast) null else onDone,
        modifier = modifier,
        primaryFocus = focus,
        onPrimaryFocused = { focusedOn = page },
    ) { wide ->
        val words: @Composable ColumnScope.() -> Unit = {
            copy.lines.forEachIndexed { i, line ->
                Row(verticalAlignment = Alignment.Top) {
                    Badge(s.formatter.number(i + 1), marked = i < badges.size)
                    Spacer(Modifier.width(12.dp))
                    Text(
                        line,
                        style = MaterialTheme.typography.bodyMedium,
                        color = Tone.text,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
        }

        if (wide) {
            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(40.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    StepHeading(copy.title, null)
                    words()
                }
                // The picture takes 1.6 shares of the width to the text's 1.
                Box(Modifier.weight(1.6f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                    Picture(page, badges)
                }
            }
        } else {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                StepHeading(copy.title, null)
                Picture(page, badges, Modifier.fillMaxWidth())
                words()
            }
        }
    }

    // Off phones, keep requesting focus for up to 40 frames (with a short
    // delay after the first) until focus has landed on this page's content.
    if (form != DeviceForm.Phone) {
        // Keyed on page, so the retry loop restarts whenever the page changes. It stops once
        // onPrimaryFocused has recorded this page. requestFocus throws if the requester is not yet
        // attached, which runCatching absorbs until a later frame.
        LaunchedEffect(page) {
            repeat(40) {
                withFrameNanos {}
                if (it > 0) delay(75)
                if (focusedOn == page) return@LaunchedEffect
                runCatching { focus.requestFocus() }
            }
        }
    }
}

/**
 * The shot the badges index into, sized to the image so a badge keeps its place
 * at any width. A page with no shot draws nothing.
 */
@Composable
private fun Picture(
    page: TourPage,
    badges: List<Offset>,
    modifier: Modifier = Modifier,
) {
    val shot = tourShotSize(page) ?: return
    val s = LocalStrings.current
    // aspectRatio with matchHeightConstraintsFirst = false sizes from the available width, so the
    // box keeps the shot's proportions.
    val ratio = shot.width / shot.height
    BoxWithConstraints(
        modifier
            .aspectRatio(ratio, false)
            .clip(RoundedCornerShape(Corner.large))
            .background(Tone.surfaceHigh),
    ) {
        TourShot(page, Modifier.fillMaxSize())
        // Badge i is labelled i + 1, the same number as its instruction line.
        badges.forEachIndexed { i, at ->
            val out = BADGE * OUTSIDE
            // The point is shifted up-left by 0.85 × 28 = 23.8dp and clamped to stay inside. With
            // maxWidth 300dp and at.x 0.5, x is 150 − 23.8 = 126.2dp, and the clamp range is
            // 0..272dp. coerceAtLeast keeps the upper bound from going below zero when the box is
            // narrower than a badge.
            val x = (maxWidth * at.x - out).coerceIn(0.dp, (maxWidth - BADGE).coerceAtLeast(0.dp))
            val y = (maxHeight * at.y - out).coerceIn(0.dp, (maxHeight - BADGE).coerceAtLeast(0.dp))
            Box(
                Modifier
                    .align(AbsoluteAlignment.TopLeft)
                    .absoluteOffset(x, y)
                    .clearAndSetSemantics {},
            ) { Badge(s.formatter.number(i + 1), marked = true) }
        }
    }
}

/**
 * One numbered marker, filled with the accent when marked and muted otherwise.
 */
@Composable
private fun Badge(
    number: String,
    marked: Boolean,
) {
    // Fixed-size circle, with the number centred in it.
    Box(
        Modifier.size(BADGE).clip(CircleShape).background(if (marked) Tone.accent else Tone.surfaceHigh),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            number,
            color = if (marked) Tone.onAccent else Tone.text,
            style = MaterialTheme.typography.labelLarge,
            textAlign = TextAlign.Center,
        )
    }
}
