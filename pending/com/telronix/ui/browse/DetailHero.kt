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

const val BACKDROP_SHARE = 1.0f

const val PARALLAX = 0.5f

const val PLAY_PILL_TAG = "play-pill"

private val HeroPillMax = 420.dp

private val RoundActionWidth = 72.dp

private const val MIN_WORD_SCALE = 0.8f

private val BACKDROP_FADE = 320.dp

private val RESUME_LINE = 160.dp

@Composable
fun FactLine(
    facts: List<Fact>,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.labelLarge,
) {
    // An empty list emits nothing at all, so no layout node takes up space.
    if (facts.isEmpty()) return
    val dot = Tone.muted
    // Places separator dots and fact labels side by side, centred vertically.
    val policy = remember {
        // The policy reads none of the parameters, so a single remembered instance serves every
        // recomposition.
        MeasurePolicy { measurables, constraints ->
            val loose = constraints.copy(minWidth = 0)
            var x = 0
            var height = 0
            // Children sit left to right with no gap, each starting where the previous one ended.
            val placed = measurables.map { m ->
                val p = m.measure(loose)
                val x0 = x
                x += p.width
                height = maxOf(height, p.height)
                p to x0
            }
            // The width is the sum of the child widths and the height is the tallest child. A 4dp
            // dot beside a 20dp label sits at y = (20 - 4) / 2 = 8.
            layout(x, height) {
                placed.forEach { (p, x0) ->
                    p.placeRelative(x0, (height - p.height) / 2)
                }
            }
        }
    }
    Layout(
        modifier = modifier,
        measurePolicy = policy,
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
