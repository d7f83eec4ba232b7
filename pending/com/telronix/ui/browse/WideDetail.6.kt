/*
 * Lays out the eyebrow and title area, the block of fact and metadata lines, and the quick action
 * buttons of a wide detail screen. eyebrowAndTitle places an optional eyebrow line above a
 * TitleSlot that holds titleArtSlot, where a provider logo stands in for the heading text.
 * detailLines builds one list of Fact entries from the parsed file name, the item, provider
 * metadata and watch state. It passes that list and several pending flags to FactLine,
 * DetailMetaLines, ResumeLine and PiecesMissingLine. quickActions extends FlowRowScope, so it can
 * only be called inside a FlowRow.
 */
package com.telronix.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.MediaFacts
import com.telronix.data.MediaItem
import com.telronix.data.ParsedName
import com.telronix.data.SplitPieces
import com.telronix.data.VideoCopies
import com.telronix.data.WatchPoint
import com.telronix.i18n.Messages
import com.telronix.online.MetaInfo
import com.telronix.ui.online.MetaState
import com.telronix.ui.online.TitleArt
import com.telronix.ui.theme.Tone

@Composable
private fun titleArtSlot(
  roomy: Boolean,
  metaState: MetaState,
  logoHeight: Dp,
  heading: String,
  meta: MetaInfo?,
) {
  val logoMaxWidth = if (roomy) 460.dp else 380.dp
  // The logo crossfades according to metaState.settled.
  val logoFade = metaState.settled
  // The logo stands in for the heading, so its semantics carry the heading text.
  val clearHeading: SemanticsPropertyReceiver.() -> Unit =
    remember(heading) { { contentDescription = heading } }
  TitleArt(
    id = meta,
    maxWidth = logoMaxWidth,
    maxHeight = logoHeight,
    modifier = Modifier.clearAndSetSemantics(clearHeading),
    crossfade = logoFade,
    floor = logoHeight * 0.62f,
  ) {
    // The heading text is passed as TitleArt's trailing content and uses the larger headline style
    // when roomy.
    Text(
      text = heading,
      style =
        if (roomy) {
          MaterialTheme.typography.headlineLarge
        } else {
          MaterialTheme.typography.headlineMedium
        },
    )
  }
}

@Composable
private fun eyebrowAndTitle(
  eyebrow: String,
  logoHeight: Dp,
  holdsTitle: Boolean,
  roomy: Boolean,
  metaState: MetaState,
  heading: String,
  meta: MetaInfo?,
) {
  // An empty eyebrow adds no line, and a long one is cut to a single line with an ellipsis.
  if (eyebrow.isNotEmpty()) {
    Text(
      text = eyebrow,
      style = MaterialTheme.typography.titleMedium,
      fontWeight = FontWeight.SemiBold,
      color = Tone.accent,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
  }
  TitleSlot(logoHeight = logoHeight, active = holdsTitle) {
    titleArtSlot(
      roomy = roomy,
      metaState = metaState,
      logoHeight = logoHeight,
      heading = heading,
      meta = meta,
    )
  }
}

@Composable
private fun detailLines(
  meta: MetaInfo?,
  parsed: ParsedName,
  item: MediaItem,
  facts: MediaFacts,
  chatTitle: String,
  s: Messages,
  extrasState: MetaState,
  holdMetaLines: Boolean,
  yearInFacts: Boolean,
  metaComing: Boolean,
  watched: WatchPoint?,
  finished: Boolean,
) {
  Column(
    modifier = Modifier.padding(top = 4.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // The provider's year only counts when the file name carries none.
    val metaYear = meta?.year.takeIf { parsed.year == null }
    val facts =
      buildList {
        (parsed.year ?: metaYear?.takeIf { yearInFacts })?.let {
          add(Fact(it.toString()))
        }
        // A zero or negative duration or size adds no fact.
        item.durationSec
          .takeIf { it > 0 }
          ?.let { add(Fact(s.formatter.duration(it))) }
        (VideoCopies.qualityLabel(item) ?: facts.resolution)?.let {
          add(Fact(it, quality = true))
        }
        item.sizeBytes
          .takeIf { it > 0 }
          ?.let { add(Fact(SplitPieces.sizeFact(item, s.formatter.size(it)))) }
        chatTitle.takeIf { it.isNotBlank() }?.let { add(Fact(it)) }
        if (finished) add(Fact(s.detailWatchedLine, watched = true))
      }
    // This is the other side of the year rule: the provider year is handed on here only when it
    // was kept out of the facts.
    val provisionalYear =
      if (!yearInFacts && parsed.year == null) metaYear else null
    FactLine(facts, style = MaterialTheme.typography.titleSmall)
    DetailMetaLines(
      state = extrasState,
      provisionalYear = provisionalYear,
      isMovie = holdMetaLines,
      metaPending = !yearInFacts && parsed.year == null && metaComing,
      runtimePending = item.durationSec <= 0,
    )
    ResumeLine(watched, finished, item.durationSec)
    PiecesMissingLine(item)
  }
}

@Composable
private fun FlowRowScope.quickActions(
  quick: List<DetailRow>,
  extrasComing: Boolean,
  s: Messages,
) {
  quick.forEach {
    WideIconAction(
      label = it.label,
      icon = it.icon,
      onClick = it.onSelect,
      destructive = it.destructive,
      ghost = it.placeholder,
      waiting = it.placeholder && extrasComing,
      progress = it.progress,
      enabled = it.enabled,
      s = roundLabel(it, s),
    )
  }
}
