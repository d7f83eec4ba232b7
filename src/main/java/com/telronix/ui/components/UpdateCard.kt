package com.telronix.ui.components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import com.telronix.i18n.L
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.launch

/** Scrolls the list of changes forward by [step] with the standard motion. */
private suspend fun scrollForward(scroll: ScrollState, step: Float) {
    scroll.animateScrollBy(step, Motion.standard())
}

/** Scrolls the list of changes backward by [step] with the standard motion. */
private suspend fun scrollBackward(scroll: ScrollState, step: Float) {
    // This is scrollForward with step negated, so a negative step scrolls forward instead.
    scroll.animateScrollBy(-step, Motion.standard())
}

// Width of the status/actions column in split mode.
private val SPLIT_SIDE = 280.dp

// A "What's New" entry gets a bold lead when the text before the first ": " is at most
// LEAD_MAX chars; otherwise the entry is shown as one plain sentence.
private const val LEAD_MAX = 24

/**
 * Content of the update prompt card: logo, title, installed version, the "What's New" list,
 * the status/progress block and the caller's [actions].
 *
 * In [split] mode the header and list sit in a left column and the status and actions in a
 * fixed-width right column; otherwise everything is stacked and the list is capped at [listMax].
 */
@Composable
fun UpdateCard(
  title: String,
  installed: String?,
  points: List<String>,
  status: String?,
  modifier: Modifier = Modifier,
  statusIsError: Boolean = false,
  progress: UpdateCardProgress = UpdateCardProgress.None,
  tv: Boolean = false,
  split: Boolean = false,
  listMax: Dp = if (tv) 300.dp else 320.dp,
  actions: @Composable ColumnScope.() -> Unit,
) {
  val pad = if (tv) 32.dp else 24.dp
  if (split) {
    // Header and changelog on the left, status and actions in a fixed-width column on the right.
    Row(modifier = modifier.padding(pad)) {
      Column(modifier = Modifier.weight(1f)) {
        CardHeader(title, installed, tv)
        // fill = false: the list takes only the height its content needs, up to what is left.
        WhatsNew(points, tv, Modifier.weight(1f, fill = false))
      }
      Spacer(Modifier.width(24.dp))
      Column(modifier = Modifier.width(SPLIT_SIDE)) {
        CardStatus(status, statusIsError, progress, tv)
        // The gap is at most 20dp and gives way when the right column runs short of height.
        Spacer(Modifier.height(20.dp).weight(1f, fill = false))
        actions()
      }
    }
  } else {
    // Stacked layout: the list grows with its content up to listMax, then scrolls internally.
    Column(modifier = modifier.padding(pad)) {
      CardHeader(title, installed, tv)
      // fill = false with the max cap lets the list shrink when space runs short, so the header,
      // status and actions keep their height.
      WhatsNew(points, tv, Modifier.weight(1f, fill = false).heightIn(max = listMax))
      // Same test CardStatus uses to skip itself, so the spacer before it is skipped too and never
      // shows alone.
      if (!status.isNullOrBlank() || progress != UpdateCardProgress.None) {
        Spacer(Modifier.height(if (tv) 20.dp else 16.dp))
        CardStatus(status, statusIsError, progress, tv)
      }
      Spacer(Modifier.height(if (tv) 28.dp else 24.dp))
      actions()
    }
  }
}

@Composable
private fun CardHeader(
  title: String,
  installed: String?,
  tv: Boolean,
) {
  val type = MaterialTheme.typography
  Row(verticalAlignment = Alignment.CenterVertically) {
    LogoMark(if (tv) 48.dp else 40.dp)
    Spacer(Modifier.width(16.dp))
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
      Text(
        text = title,
        style = if (tv) type.headlineSmall else type.titleLarge,
        fontWeight = FontWeight.SemiBold,
        color = Tone.text,
      )
      if (!installed.isNullOrBlank()) {
        Text(
          text = installed,
          color = Tone.muted,
          style = if (tv) type.bodyLarge else type.bodyMedium,
        )
      }
    }
  }
}

@Composable
private fun ColumnScope.WhatsNew(
  points: List<String>,
  tv: Boolean,
  listModifier: Modifier,
) {
  // With no entries the whole section, heading included, is left out.
  if (points.isEmpty()) return
  val type = MaterialTheme.typography
  Spacer(Modifier.height(if (tv) 24.dp else 20.dp))
  Text(
    text = L.settingsWhatsNew,
    color = Tone.text,
    style = if (tv) type.titleMedium else type.titleSmall,
    fontWeight = FontWeight.SemiBold,
  )
  Spacer(Modifier.height(10.dp))
  ChangeList(points, tv, listModifier)
}

@Composable
private fun CardStatus(
  status: String?,
  statusIsError: Boolean,
  progress: UpdateCardProgress,
  tv: Boolean,
) {
  // Nothing is shown when there is neither a status text nor a progress bar.
  if (status.isNullOrBlank() && progress == UpdateCardProgress.None) return
  val type = MaterialTheme.typography
  // Animates size changes when the status text or the progress bar appears or changes.
  Column(
    verticalArrangement = Arrangement.spacedBy(10.dp),
    modifier = Modifier.animateContentSize(Motion.standard()),
  ) {
    if (!status.isNullOrBlank()) {
      Text(
        text = status,
        color = if (statusIsError) Tone.danger else Tone.muted,
        style = if (tv) type.bodyLarge else type.bodyMedium,
      )
    }
    when (progress) {
      UpdateCardProgress.None -> Unit
      // Progress without a known fraction: indeterminate bar.
      UpdateCardProgress.Unknown ->
        LinearProgressIndicator(
          modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
          color = Tone.accent,
          trackColor = Tone.track,
          gapSize = 0.dp,
        )
      is UpdateCardProgress.Part ->
        LinearProgressIndicator(
          progress = { progress.fraction.coerceIn(0f, 1f) },
          modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
          color = Tone.accent,
          trackColor = Tone.track,
          gapSize = 0.dp,
          // No stop indicator at the end of the track.
          drawStopIndicator = {},
        )
    }
  }
}

/**
 * "What's New" list: grows to its content up to the caller's height cap, then scrolls
 * internally. Fades the edges that can still scroll, draws a thin scrollbar thumb
 * ([Tone.muted] at 45%) and takes focus and D-pad keys only while the list can scroll.
 */
@Composable
private fun ChangeList(
  points: List<String>,
  tv: Boolean,
  modifier: Modifier = Modifier,
) {
  val scroll = rememberScrollState()
  val scope = rememberCoroutineScope()
  val interaction = remember { MutableInteractionSource() }
  val focused by interaction.collectIsFocusedAsState()
  // True only while the content overflows the viewport.
  val scrolls = scroll.maxValue > 0
  val shape = RoundedCornerShape(16.dp)
  // Color of the edge fade mask; with DstIn only its alpha matters.
  val surface = Tone.text
  val thumb = Tone.muted.copy(alpha = 0.45f)
  val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
  // Scroll distance of one D-pad press.
  val step = with(LocalDensity.current) { (if (tv) 120.dp else 80.dp).toPx() }
  val text = if (tv) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium
  val accent = Tone.accent
  Box(
    modifier = modifier
      .fillMaxWidth()
      .clip(shape)
      .background(Tone.surface)
      // The border doubles as the focus cue.
      .border(if (focused) 2.dp else 1.dp, if (focused) Tone.accent else Tone.outline, shape)
      // D-pad up/down scroll the list while it can scroll that way; otherwise the key passes on.
      .onPreviewKeyEvent { e ->
        if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        when (e.key) {
          // The key counts as consumed only while the list can still move that way; at the end it
          // returns false so focus can move on.
          Key.DirectionDown -> scroll.canScrollForward.also { more ->
            if (more) scope.launch { scroll.animateScrollBy(step) }
          }
          Key.DirectionUp -> scroll.canScrollBackward.also { more ->
            if (more) scope.launch { scroll.animateScrollBy(-step) }
          }
          else -> false
        }
      }
      .focusable(enabled = scrolls, interactionSource = interaction),
  ) {
    Column(
      // Offscreen layer so the DstIn fade masks only this list's content.
      modifier = Modifier
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
          // The content is drawn first so the DstIn rects below mask pixels that are already
          // there.
          drawContent()
          // Each fade is capped at a third of the height, so the top and bottom fades never
          // overlap; a 60dp list gets 20dp fades.
          val edge = 28.dp.toPx().coerceAtMost(size.height / 3f)
          // An edge fades only while more content lies beyond it that way.
          if (scroll.canScrollBackward) {
            drawRect(
              Brush.verticalGradient(0f to Color.Transparent, 1f to surface, startY = 0f, endY = edge),
              size = Size(size.width, edge),
              blendMode = BlendMode.DstIn,
            )
          }
          if (scroll.canScrollForward) {
            drawRect(
              Brush.verticalGradient(0f to surface, 1f to Color.Transparent, startY = size.height - edge, endY = size.height),
              topLeft = Offset(0f, size.height - edge),
              size = Size(size.width, edge),
              blendMode = BlendMode.DstIn,
            )
          }
        }
        .verticalScroll(scroll)
        .padding(horizontal = if (tv) 20.dp else 16.dp, vertical = if (tv) 16.dp else 14.dp),
      verticalArrangement = Arrangement.spacedBy(if (tv) 12.dp else 10.dp),
    ) {
      for (point in points) ChangePoint(point, text, accent)
    }
    // The thumb is drawn only while the content overflows the viewport.
    if (scrolls) {
      // Scrollbar thumb on the trailing edge, drawn over the content; no track.
      Box(
        Modifier
          .matchParentSize()
          .drawWithContent {
            val viewport = size.height
            // maxValue is the overflow beyond the viewport, so adding it gives the full content
            // height.
            val content = viewport + scroll.maxValue
            val inset = 6.dp.toPx()
            // The track leaves an inset at both the top and the bottom.
            val track = viewport - inset * 2
            // The thumb's share of the track matches the viewport's share of the content, but
            // never drops below 24dp so it stays visible on long lists.
            val thumbH = (track * viewport / content).coerceAtLeast(24.dp.toPx())
            // Position along the track is proportional to scroll.value / maxValue; maxValue is
            // above zero here because this block runs only when scrolls is true. For example, with
            // a 300px viewport and maxValue 600, content is 900, the track is 288 (inset 6), the
            // thumb is 288 * 300 / 900 = 96, and at value 300 thumbY = 6 + (288 - 96) * 0.5 = 102.
            val thumbY = inset + (track - thumbH) * (scroll.value.toFloat() / scroll.maxValue)
            val reach = 3.dp.toPx()
            // In RTL the thumb sits at the left inset; otherwise it ends one inset short of the
            // right edge.
            val tx = if (rtl) inset else size.width - inset - reach
            drawRoundRect(
              color = thumb,
              topLeft = Offset(tx, thumbY),
              size = Size(reach, thumbH),
              cornerRadius = CornerRadius(reach / 2),
            )
          },
      )
    }
  }
}

@Composable
private fun ChangePoint(
  point: String,
  style: TextStyle,
  accent: Color,
) {
  // The lead is the text before the first ": " when it is short enough; otherwise no lead.
  val looksLikeLead = point.substringBefore(": ", "").let { it.isNotEmpty() && it.length <= LEAD_MAX }
  // Runs only when ": " is present, so this matches the lead computed above.
  val lead = if (looksLikeLead) point.substringBefore(": ") else null
  // Bullet is a small accent dot.
  Row {
    // The dot's box is one text line high, so the dot is centered on the first line.
    val lineH =
      with(LocalDensity.current) {
        // Falls back to 1.4× the font size when the style sets no line height; 14sp becomes
        // 19.6sp.
        val sp = if (style.lineHeight.isSpecified) style.lineHeight else style.fontSize * 1.4f
        sp.toDp()
      }
    Box(modifier = Modifier.height(lineH), contentAlignment = Alignment.Center) {
      Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(accent))
    }
    Spacer(Modifier.width(12.dp))
    Text(
      text =
        if (lead != null) {
          buildAnnotatedString {
            withStyle(SpanStyle(color = Tone.text, fontWeight = FontWeight.SemiBold)) {
              append("$lead: ")
            }
            // The entry starts with "$lead: ", so this leaves only the text after the first ": ".
            append(point.removePrefix("$lead: "))
          }
        } else {
          AnnotatedString(point)
        },
      color = Tone.text.copy(alpha = 0.86f),
      style = style,
    )
  }
}
