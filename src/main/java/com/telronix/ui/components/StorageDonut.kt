package com.telronix.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.telronix.data.StorageChart
import com.telronix.ui.i18n.localStrings
import com.telronix.ui.theme.localDarkTheme
import com.telronix.ui.theme.Tone

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** Radius fraction of the centre hole. */
private const val HOLE = 0.58f

/** Gap left between neighbouring marks. */
private val GAP = 1.5.dp

/** Corner rounding of each mark. */
private val CORNER = 2.dp

/**
 * Storage donut: one mark per part, sweeping in from zero once there are slices to show (or
 * snapping there when motion is reduced). Until the reading is measured only the track is drawn.
 */
@Composable
fun StorageRing(figures: StorageChart.Figures, measured: Boolean, size: Dp) {
  val s = localStrings.current
  val reduced = rememberLessMotion()
  val slices = remember(figures) { StorageChart.slices(figures) }
  // Starts full when motion is reduced, so nothing sweeps in on the first frame.
  val sweep = remember { Animatable(if (reduced) 1f else 0f) }
  val arriving = slices.isNotEmpty()
  // Keyed on `arriving`, not on `figures`, so the sweep runs once when slices first appear and is
  // not restarted when the figures change.
  LaunchedEffect(arriving) {
    if (arriving) {
      if (reduced) sweep.snapTo(1f)
      else sweep.animateTo(1f, tween(durationMillis = 900, easing = FastOutSlowInEasing))
    }
  }
  val colours = StorageChart.Part.entries.associateWith { storagePartColor(it) }
  val track = Tone.surfaceHigh
  val chartDescription = s.downloadsChartCentreDescription(
    s.formatter.bytes(figures.app),
    s.formatter.bytes(figures.whole),
  )
  Canvas(
    Modifier
      .size(size)
      .semantics { contentDescription = chartDescription },
  ) {
    val r = this.size.minDimension / 2f
    val rIn = r * HOLE
    val rOut = r
    val progress = sweep.value
    if (slices.isEmpty() || !measured) {
      // Nothing to show yet: only the plain track.
      drawSegment(0f, 360f, rIn, rOut, 0f, 0f, track)
    } else {
      val gp = GAP.toPx()
      val cr = CORNER.toPx()
      // The track fills the part not yet swept, from 360·progress round to 360°.
      if (progress < 1f) {
        drawSegment(
          360f * progress,
          360f * (1f - progress),
          rIn,
          rOut,
          if (progress > 0f) gp else 0f,
          cr,
          track,
        )
      }
      // A lone slice gets no gap, so a full 360° slice is drawn as one plain circle.
      val multiple = slices.size > 1
      for (slice in slices) {
        drawSegment(
          slice.startDeg * progress,
          slice.sweepDeg * progress,
          rIn,
          rOut,
          if (multiple) gp else 0f,
          cr,
          colours.getValue(slice.part),
        )
      }
    }
  }
}

/** The colour each storage part is drawn in. */
@Composable
fun storagePartColor(part: StorageChart.Part): Color {
  val scheme = MaterialTheme.colorScheme
  val ground = Tone.surface
  val dark = localDarkTheme.current
  return when (part) {
    StorageChart.Part.Downloads -> scheme.primary
    StorageChart.Part.Unfinished -> lerp(scheme.primary, ground, 0.45f)
    StorageChart.Part.Recent -> scheme.tertiary
    StorageChart.Part.Unmatched -> lerp(scheme.tertiary, ground, 0.38f)
    StorageChart.Part.Pictures -> if (dark) scheme.secondary else lerp(scheme.secondary, ground, 0.3f)
    StorageChart.Part.OtherApps -> if (dark) lerp(scheme.outline, ground, 0.55f) else scheme.outlineVariant
    StorageChart.Part.Free -> scheme.surfaceContainerHighest
  }
}

@Composable
fun storagePartName(part: StorageChart.Part): String {
  val s = localStrings.current
  return when (part) {
    StorageChart.Part.Downloads -> s.downloadsPartDownloads
    StorageChart.Part.Unfinished -> s.downloadsPartUnfinished
    StorageChart.Part.Recent -> s.downloadsPartRecent
    StorageChart.Part.Unmatched -> s.downloadsPartUnmatched
    StorageChart.Part.Pictures -> s.downloadsPartPictures
    StorageChart.Part.OtherApps -> s.downloadsPartOtherApps
    StorageChart.Part.Free -> s.downloadsPartFree
  }
}

/** One ring segment from the 12 o'clock line, its ends and both corners rounded. */
private fun DrawScope.drawSegment(
  startDeg: Float,
  sweepDeg: Float,
  rIn: Float,
  rOut: Float,
  gapPx: Float,
  cornerPx: Float,
  colour: Color,
) {
  // A zero or negative sweep, or a ring with no thickness, draws nothing.
  if (sweepDeg <= 0f || rOut <= rIn) return
  val centre = Offset(size.width / 2f, size.height / 2f)
  // A full ring with no gap is drawn as a single stroked circle.
  if (sweepDeg >= 359.99f && gapPx == 0f) {
    drawCircle(
      color = colour,
      radius = (rIn + rOut) / 2f,
      center = centre,
      style = Stroke(width = rOut - rIn),
    )
    return
  }
  val sweep = sweepDeg * PI.toFloat() / 180f
  // Rounding is capped at 30% of the ring thickness so the two corners never meet across the ring.
  var cr = min(cornerPx, (rOut - rIn) * 0.3f)

  // Angle left at radius r once the gap and the corner are taken off.
  fun span(r: Float, corner: Float) = sweep - 2f * (gapPx / 2f + corner) / r
  if (span(rIn + cr, cr) <= 0f) cr = 0f // too thin even to round: leave the angles square

  // The path is inset by `cr` on every side. Stroking it at width 2·cr pushes the edges back out
  // to rIn and rOut.
  val rI = rIn + cr
  val rO = rOut - cr
  // A negative inner span is clamped to zero, so the inner edge shrinks to a point and the mark
  // becomes a wedge.
  val innerSpan = max(span(rI, cr), 0f)
  val outerSpan = span(rO, cr)
  if (outerSpan <= 0f) return

  // Maths angle measured clockwise from north; Compose measures clockwise from east.
  val start = startDeg * PI.toFloat() / 180f + (sweep - outerSpan) / 2f
  val end = startDeg * PI.toFloat() / 180f + sweep - (sweep - innerSpan) / 2f
  // North (0 rad) becomes −90° in Compose.
  fun composeDeg(a: Float) = a * 180f / PI.toFloat() - 90f
  // Screen y grows downward, so cos is subtracted.
  fun at(r: Float, a: Float) = Offset(centre.x + r * sin(a), centre.y - r * cos(a))

  // Outer arc, a straight side down, the inner arc back, and the closing side.
  val path =
    Path().apply {
      val first = at(rO, start)
      moveTo(first.x, first.y)
      // With `forceMoveTo` false, the arc continues from `first` without a break.
      arcTo(Rect(centre, rO), composeDeg(start), outerSpan * 180f / PI.toFloat(), false)
      val back = at(rI, end)
      lineTo(back.x, back.y)
      // A negative sweep runs the inner arc back anticlockwise toward the start.
      arcTo(Rect(centre, rI), composeDeg(end), -innerSpan * 180f / PI.toFloat(), false)
      close()
    }
  drawPath(path, colour)
  // Re-stroking the fill with a round join rounds the corners.
  if (cr > 0f) drawPath(path, colour, style = Stroke(width = 2f * cr, join = StrokeJoin.Round))
}
