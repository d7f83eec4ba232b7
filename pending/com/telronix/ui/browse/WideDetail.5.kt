/*
 * Compose pieces for a wide detail panel: a two-slot layout that puts a story beside a facts
 * block, small readers that unwrap State values, a modifier that turns a node into one spoken
 * heading, and a title whose type size depends on available room. In the layout, the facts are
 * measured first, and the story is then sized to the width that remains.
 */
package com.telronix.ui.browse

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.telronix.data.MediaItem
import com.telronix.data.VideoCorrection
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.trackedFor

val TitlePageContentMax: Float = 0.62f

val WIDE_ACTION: Float = 1500f

@Composable
private fun StoryBesideFacts(story: @Composable () -> Unit, facts: @Composable () -> Unit) {
    Layout(
        content = { Box { story() }; Box { facts() } },
        measurePolicy = remember {
            // The facts keep their own width; the story takes what is left beside them.
            MeasurePolicy { measurables, constraints ->
                val loose = constraints.copy(minWidth = 0, minHeight = 0)
                // The facts are measured first with loose constraints so their natural width is
                // known before the story's share is worked out.
                val factsPlaceable = measurables[1].measure(loose)
                // Example: with a max width of 1000 and facts 300 wide, the story may use up to
                // 700. If the facts are wider than the max, the story gets 0 rather than a
                // negative width. When the width is unbounded, the max passes through unchanged.
                val storyMaxWidth = if (constraints.hasBoundedWidth) {
                    (constraints.maxWidth - factsPlaceable.width).coerceAtLeast(0)
                } else {
                    constraints.maxWidth
                }
                val storyPlaceable = measurables[0].measure(loose.copy(maxWidth = storyMaxWidth))
                // The children were measured without the parent's minimums, so the total is
                // clamped back into the incoming constraints here.
                val width = constraints.constrainWidth(storyPlaceable.width + factsPlaceable.width)
                val height = constraints.constrainHeight(maxOf(storyPlaceable.height, factsPlaceable.height))
                layout(width, height) {
                    storyPlaceable.placeRelative(0, 0)
                    // The facts sit flush at the end edge, and placeRelative mirrors both
                    // positions in right-to-left layouts.
                    factsPlaceable.placeRelative(width - factsPlaceable.width, 0)
                }
            }
        },
    )
}

private fun wideDetailPanelCorrections(
    correctionsDelegate: State<Map<String, VideoCorrection>>,
) = correctionsDelegate.value

/**
 * This replaces all child semantics, so accessibility services read the node as a single heading
 * with exactly this text.
 */
private fun Modifier.wideDetailPanelHeading(heading: String) = clearAndSetSemantics {
    heading()
    contentDescription = heading
}

private fun wideTextActionFocused(focusedDelegate: State<Boolean>) = focusedDelegate.value

private fun wideIconActionFocused(focusedDelegate: State<Boolean>) = focusedDelegate.value

private fun wideIconActionShown(shownDelegate: State<Float>): Float = shownDelegate.value

private fun wideDetailPanelIsFiltered(it: MediaItem) = false

/**
 * Panel title: a display role chosen by the room available, tracked to the
 * heading, bold, and held to three lines.
 */
@Composable
private fun wideDetailPanelTitle(roomy: Boolean, heading: String) {
    // A roomy panel gets the larger display role, and a narrow one gets the smaller role.
    val wideBase = if (roomy) {
        MaterialTheme.typography.displayMedium
    } else {
        MaterialTheme.typography.displaySmall
    }
    Text(
        text = heading,
        style = wideBase.trackedFor(heading),
        color = Tone.text,
        fontWeight = FontWeight.Bold,
        maxLines = 3,
        overflow = TextOverflow.Ellipsis,
    )
}
