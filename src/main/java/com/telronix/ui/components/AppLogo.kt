package com.telronix.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.ui.theme.Tone

/**
 * Optional badge text shown after the wordmark in [BrandLockup]. Null = the bare "TelroNix"
 * wordmark, which is the default wherever no value is provided.
 */
val LocalBrandBadge = staticCompositionLocalOf<String?> { null }

/** The bare wordmark. */
const val BRAND_NAME = "TelroNix"

private const val MARK_CORNER = 0.22f // fraction of the mark size used as the image corner radius

/**
 * The brand lockup: the mark image + the "TelroNix" wordmark ([BRAND_NAME]), with an optional
 * badge at the trailing edge. The optional [mark] slot lets a caller substitute its own glyph,
 * receiving the mark size.
 *
 * With [BrandLayout.Auto] the mark, wordmark and badge sit on one line when that line fits the
 * available width; otherwise the wordmark moves to its own line under the mark.
 */
@Composable
fun BrandLockup(
    modifier: Modifier = Modifier,
    size: BrandSize = BrandSize.Small,
    layout: BrandLayout = BrandLayout.Auto,
    color: Color = Tone.text,
    badge: Boolean = true,
    mark: (@Composable (Dp) -> Unit)? = null,
) {
    // Read here only for the description; with badge false the badge text is left out of it as
    // well.
    val badgeText = if (badge) LocalBrandBadge.current else null
    Layout(
        contents = listOf(
            {
                if (mark != null) mark(size.mark)
                else Image(
                    imageVector = AppLogo.mark,
                    contentDescription = null,
                    modifier = Modifier
                        .size(size.mark)
                        .clip(RoundedCornerShape(size.mark * MARK_CORNER)),
                )
            },
            {
                Text(
                    text = BRAND_NAME,
                    color = color,
                    softWrap = false,
                    maxLines = 1,
                    // The wordmark always uses its SemiBold brand weight.
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontSize = size.name,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = size.name * 1.2f,
                    ),
                )
            },
            { if (badge) BrandBadge() },
        ),
        modifier = modifier.clearAndSetSemantics {
            // The children's semantics are cleared, so this is the only text read out, e.g.
            // "TelroNix" alone or the name plus badge text joined by a space.
            contentDescription = listOfNotNull(BRAND_NAME, badgeText).joinToString(" ")
        },
        measurePolicy = remember(size, layout) {
            object : MultiContentMeasurePolicy {
                override fun MeasureScope.measure(
                    measurables: List<List<Measurable>>,
                    constraints: Constraints,
                ): MeasureResult {
                    val markM = measurables[0]
                    val nameM = measurables[1]
                    val badgeM = measurables[2]
                    // Children are measured with no limits so their natural sizes decide between
                    // row and stacked; the incoming width is only compared against, never passed
                    // down.
                    val loose = Constraints()
                    // The mark and name slots must each emit exactly one layout node; a custom
                    // mark emitting none or several makes single() throw.
                    val markP = markM.single().measure(loose)
                    val nameP = nameM.single().measure(loose)
                    // The badge slot is empty when badge is false or no badge text is provided, so
                    // every badge step must tolerate null.
                    val badgeP = badgeM.firstOrNull()?.measure(loose)
                    val gap = size.gap.roundToPx()
                    // Example: a 10 dp gap gives a 7 dp badge gap, before rounding to pixels.
                    val badgeGap = (size.gap * 0.7f).roundToPx()
                    // The badge gap counts only when a badge was actually measured.
                    val badgeW = if (badgeP != null) badgeP.width + badgeGap else 0
                    val rowW = markP.width + gap + nameP.width + badgeW
                    val asRow = when (layout) {
                        BrandLayout.Row -> true
                        BrandLayout.Stacked -> false
                        // An unbounded width always fits, so Auto falls back to the row.
                        BrandLayout.Auto -> !constraints.hasBoundedWidth ||
                                rowW <= constraints.maxWidth
                    }
                    return if (asRow) {
                        val h = maxOf(markP.height, nameP.height, badgeP?.height ?: 0)
                        layout(
                            rowW.coerceAtLeast(constraints.minWidth),
                            h.coerceAtLeast(constraints.minHeight),
                        ) {
                            // Each child is centred vertically on the tallest one; odd differences
                            // round down.
                            markP.placeRelative(0, (h - markP.height) / 2)
                            val nameX = markP.width + gap
                            nameP.placeRelative(nameX, (h - nameP.height) / 2)
                            if (badgeP != null) {
                                badgeP.placeRelative(nameX + nameP.width + badgeGap, (h - badgeP.height) / 2)
                            }
                        }
                    } else {
                        // Wordmark on its own line under the mark, the badge beside it when it
                        // fits, below the name otherwise.
                        val under = (size.gap * 0.6f).roundToPx()
                        val nameLine = nameP.width + badgeW
                        // The badge stays beside the name only if name plus badge gap plus badge
                        // fits the max width; otherwise it drops below the name.
                        val badgeBeside = badgeP != null &&
                            (!constraints.hasBoundedWidth || nameLine <= constraints.maxWidth)
                        val badgeBelow = badgeP != null && !badgeBeside
                        val lineW = if (badgeBeside) nameLine else nameP.width
                        // badgeBeside implies badgeP is non-null, which the !! relies on.
                        val lineH = maxOf(nameP.height, if (badgeBeside) badgeP!!.height else 0)
                        val w = maxOf(
                            markP.width,
                            lineW,
                            if (badgeBelow) badgeP!!.width else 0,
                        ).coerceAtLeast(constraints.minWidth)
                        val h = markP.height + under + lineH + if (badgeBelow) badgeGap + badgeP!!.height else 0
                        layout(w, h.coerceAtLeast(constraints.minHeight)) {
                            // The mark is centred horizontally over the widest line.
                            markP.placeRelative((w - markP.width) / 2, 0)
                            val lineY = markP.height + under
                            val lineX = (w - lineW) / 2
                            nameP.placeRelative(lineX, lineY + (lineH - nameP.height) / 2)
                            if (badgeP != null) {
                                if (badgeBeside) {
                                    badgeP.placeRelative(
                                        lineX + nameP.width + badgeGap,
                                        lineY + (lineH - badgeP.height) / 2,
                                    )
                                } else {
                                    badgeP.placeRelative((w - badgeP.width) / 2, lineY + lineH + badgeGap)
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}

/** The badge text as a bordered pill; renders nothing when no badge text is provided. */
@Composable
fun BrandBadge(modifier: Modifier = Modifier) {
    // An early return emits nothing, which leaves the lockup's badge slot empty.
    val text = LocalBrandBadge.current ?: return
    Text(
        text = text,
        modifier = modifier
            .border(1.dp, Tone.accent.copy(alpha = 0.6f), RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = Tone.accent,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall,
    )
}

/** The brand mark: a placeholder, one solid disc in the brand blue. */
object AppLogo {
    val mark: ImageVector = ImageVector.Builder("mark", 48.dp, 48.dp, 48f, 48f)
        .path(fill = SolidColor(Color(0xFF2F7BEA))) {
            moveTo(24f, 0f)
            arcTo(24f, 24f, 0f, true, true, 23.99f, 0f)
            close()
        }
        .build()
}
