package com.telronix.ui.browse

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.telronix.i18n.Messages
import com.telronix.online.MetaInfo
import com.telronix.ui.online.TitleArt
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.trackedFor

/**
 * The scroll-to-content fade ([GraphicsLayerScope]): the art dims as the page scrolls, and bottoms
 * out at a quarter of its alpha once the scroll has covered [dimOver].
 */
private fun GraphicsLayerScope.cinemaDimAlpha(scroll: ScrollState, dimOver: Float) {
  // The dim fraction is clamped to 0..1, so alpha never leaves 0.25..1. With dimOver = 400 and a
  // scroll of 200, alpha = 1 - 0.75 * 0.5 = 0.625. From 400 onward it stays at 0.25. dimOver must
  // be above zero.
  alpha = 1f - 0.75f * (scroll.value / dimOver).coerceIn(0f, 1f)
}

/** The rate at which the backdrop follows the scroll. */
private const val PARALLAX_FACTOR = 0.5f

/**
 * The translation parallax for the stacked layout: the backdrop lags the scroll, unless
 * [reduced] motion is asked for.
 */
private fun GraphicsLayerScope.stackedParallax(reduced: Boolean, scroll: ScrollState) {
  // A scroll of 300 px shifts the backdrop down 150 px, so it appears to rise at half the
  // content's speed. With reduced motion, translationY is left as it was.
  if (!reduced) translationY = scroll.value * PARALLAX_FACTOR
}

/** Marks this node as the screen's heading, announced as [title]. */
private fun SemanticsPropertyReceiver.headingSemantics(title: String) {
  heading()
  contentDescription = title
}

/**
 * The title art for [meta], with the heading as text inside it. The art is announced to screen
 * readers as the screen's heading.
 */
@Composable
private fun DetailPage.titleArt(
  tv: Boolean,
  logoHeight: Dp,
  heading: String,
  meta: MetaInfo,
) {
  TitleArt(
    meta = meta,
    height = if (tv) TITLE_LOGO_WIDTH_TV else TITLE_LOGO_WIDTH,
    fixedHeight = logoHeight,
    // The wordmark carries the title as glyph geometry; a screen reader needs the words, so the
    // art's own semantics are replaced by the heading.
    modifier = Modifier.clearAndSetSemantics { headingSemantics(heading) },
    settled = metaState.settled,
    settleSize = logoHeight * 0.62f,
  ) {
    // The tracking depends on the heading's text, so the style is rebuilt for each heading.
    val titleStyle = trackedFor(MaterialTheme.typography.displaySmall, heading)
    Text(
      heading,
      color = Tone.text,
      style = titleStyle,
      maxLines = 3,
      overflow = TextOverflow.Ellipsis,
    )
  }
}

/** The hero play-class action, or nothing when there is no primary row. */
@Composable
private fun primaryAction(
  primary: DetailRow?,
  page: DetailPage,
  pillMod: Modifier,
) {
  // With no primary row, nothing is emitted and page.firstAction is attached to no node here.
  primary?.let {
    HeroPill(
      it.label,
      it.icon,
      it.onSelect,
      pillMod,
      focusRequester = page.firstAction,
    )
  }
}

/**
 * Lays out the hero slot followed by the round actions, each keyed by its slot so a button keeps
 * its state when the list changes.
 */
@Composable private fun FlowRowScope.heroAndRoundActions(
  hero: @Composable (Modifier) -> Unit,
  others: List<DetailRow>,
  messages: Messages,
  page: DetailPage,
) {
  // The hero always comes first in the flow, ahead of the round actions.
  hero(Modifier)
  others.forEach { d ->
    key(slotOf(d)) {
      RoundAction(
        d.label,
        d.icon,
        d.onSelect,
        destructive = d.destructive,
        iconDetail = d.detail,
        shortLabel = roundLabel(d, messages),
        togglesOn = togglesOn(d.action),
        progress = d.progress,
        placeholder = d.placeholder,
        waiting = d.placeholder && !page.extrasState.settled,
        enabled = d.enabled,
      )
    }
  }
}

/** The same hero and round actions as [heroAndRoundActions], for the second action row. */
@Composable private fun FlowRowScope.heroAndRoundActionsLate(
  hero: @Composable (Modifier) -> Unit,
  others: List<DetailRow>,
  messages: Messages,
  page: DetailPage,
) {
  hero(Modifier)
  others.forEach { d ->
    key(slotOf(d)) {
      RoundAction(
        d.label,
        d.icon,
        d.onSelect,
        destructive = d.destructive,
        iconDetail = d.detail,
        shortLabel = roundLabel(d, messages),
        togglesOn = togglesOn(d.action),
        progress = d.progress,
        placeholder = d.placeholder,
        waiting = d.placeholder && !page.extrasState.settled,
        enabled = d.enabled,
      )
    }
  }
}

/** The round actions without a hero. */
@Composable private fun FlowRowScope.roundActions(
  others: List<DetailRow>,
  messages: Messages,
  page: DetailPage,
) {
  others.forEach { d ->
    key(slotOf(d)) {
      RoundAction(
        d.label,
        d.icon,
        d.onSelect,
        destructive = d.destructive,
        iconDetail = d.detail,
        shortLabel = roundLabel(d, messages),
        togglesOn = togglesOn(d.action),
        progress = d.progress,
        placeholder = d.placeholder,
        waiting = d.placeholder && !page.extrasState.settled,
        enabled = d.enabled,
      )
    }
  }
}

/** The remaining round actions shown by [MoreActions]. */
@Composable private fun FlowRowScope.moreRoundActions(
  rest: List<DetailRow>,
  messages: Messages,
) {
  rest.forEach { d ->
    key(slotOf(d)) {
      // Placeholder and waiting are not passed here, so RoundAction's defaults apply.
      RoundAction(
        d.label,
        d.icon,
        d.onSelect,
        destructive = d.destructive,
        iconDetail = d.detail,
        shortLabel = roundLabel(d, messages),
        togglesOn = togglesOn(d.action),
        progress = d.progress,
        enabled = d.enabled,
      )
    }
  }
}
