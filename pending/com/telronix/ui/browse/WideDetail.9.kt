package com.telronix.ui.browse

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.telronix.ui.components.SwapIcon
import com.telronix.ui.components.pressScale
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.danger

/** Size of the round icon actions. */
private val WIDE_ACTION = 48.dp

/** Round icon-only action. The glyph is a [SwapIcon]; [label] is given as the
 *  explicit content description, since the glyph alone has no spoken name. */
@Composable
fun WideIconAction(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    destructive: Boolean = false,
    ghost: Boolean = false,
    /** Work in flight: a spinner takes the button's place. */
    waiting: Boolean = false,
    /** Progress 0..1 drawn as a ring around the button; null for none. */
    progress: Float? = null,
    /** When false the action ignores clicks and is announced as disabled. */
    enabled: Boolean = true,
    /** Optional caption under the button, hidden from accessibility since
     *  [label] already names the action. */
    short: String? = null
) {
    val t = com.telronix.ui.theme.LocalCarrierTokens.current
    // A single source feeds pressScale, focus tracking and clickable, so the focused styling
    // follows the clickable's own focus.
    val interactions = remember { MutableInteractionSource() }
    val focused by interactions.collectIsFocusedAsState()
    val shown by com.telronix.ui.theme.animateWeightFor(
        label,
        com.telronix.ui.theme.Skin.pressSpring(),
        label = "spring-$label"
    )
    // A ghost action uses the hero ink colour; otherwise the glyph uses the on-accent colour.
    val ink = if (ghost) t.heroInk else t.onAccent
    // The spinner replaces the whole column, so no caption is shown and no faded alpha applies
    // while waiting.
    if (waiting) {
        // Spinner in the button's footprint, silent to accessibility.
        Box(
            modifier = Modifier.size(WIDE_ACTION).clearAndSetSemantics {},
            contentAlignment = Alignment.Center
        ) {
            com.telronix.ui.components.BusyMark(progress)
        }
        // Returning here keeps the spinner and the button from ever composing together.
        return
    }
    // Applying shown as alpha on the column fades the button and its caption as one.
    Column(
        modifier = Modifier.graphicsLayer { alpha = shown },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // pressScale comes first, so the scale covers the whole button. downloadRing sits before
        // clip, so its drawing is not clipped to the circle.
        Box(
            // Focused: filled (danger when destructive); unfocused: raised surface
            // with an outline. Disabled: no indication and a no-op click.
            modifier = Modifier.pressScale(interactions)
                .size(WIDE_ACTION)
                .downloadRing(progress)
                .clip(CircleShape)
                .background(if (focused) (if (destructive) danger else Tone.focusFill) else Tone.surfaceHigh)
                .border(1.dp, if (focused) Color.Transparent else Tone.outline, CircleShape)
                .clickable(
                    interactionSource = interactions,
                    indication = if (enabled) LocalIndication.current else null,
                    onClick = if (enabled) onClick else remember { {} }
                )
                .semantics {
                    contentDescription = label
                    role = Role.Button
                    // The no-op click and this flag together make a disabled action inert and
                    // announced as disabled.
                    if (!enabled) disabled()
                },
            contentAlignment = Alignment.Center
        ) {
            SwapIcon(icon, ink, 24.dp)
        }
        if (short != null) {
            Text(text = short, modifier = Modifier.clearAndSetSemantics {})
        }
    }
}

/** Text secondary action: hugs one line so a row's width equals its longest
 *  single line. */
@Composable
private fun WideTextAction(label: String, icon: ImageVector, onClick: () -> Unit, destructive: Boolean = false) {
    val t = com.telronix.ui.theme.LocalCarrierTokens.current
    com.telronix.ui.components.PillCta(
        icon = icon,
        label = label,
        onClick = onClick,
        style = com.telronix.ui.components.CtaStyle.Outlined,
        color = if (destructive) danger else t.onSurface,
        hugContent = true,
    )
}

@Composable
private fun StoryBesideFacts(
    story: @Composable () -> Unit,
    facts: @Composable () -> Unit
) {
    val t = com.telronix.ui.theme.LocalCarrierTokens.current
    // Zero means not yet measured. onSizeChanged writes these heights, so a size change triggers
    // another composition with the new split.
    var storyH by remember { mutableIntStateOf(0) }
    var factsH by remember { mutableIntStateOf(0) }
    // Story over facts, split by a hairline. Once both are measured the story
    // takes storyFrac of the height and the facts are capped relative to their
    // own measured height.
    val ready = storyH > 0 && factsH > 0
    val storyFrac = 0.75f
    // Before the first measurement the story box uses weight 0.70, then 0.75. If either box
    // measures zero height, ready stays false and these fallbacks remain.
    val storyWeight = if (ready) storyFrac else 0.70f
    // Until both boxes are measured the facts box has no cap. Afterwards it is capped at factsH /
    // (1 - 0.75), four times its own last measured height; for example, 120 px gives 480 px.
    val storyCap = if (ready) (factsH / (1f - storyFrac)).toInt() else Int.MAX_VALUE
    Column(Modifier.fillMaxHeight()) {
        Box(
            Modifier
                .weight(storyWeight)
                .fillMaxWidth()
                .onSizeChanged { storyH = it.height }
        ) { story() }
        // A 1 dp hairline separates the story from the facts.
        Canvas(Modifier.fillMaxWidth().height(1.dp)) { drawRect(t.outline) }
        Box(
            Modifier
                .weight(1f - storyWeight)
                .fillMaxWidth()
                .then(
                    if (ready) Modifier.heightIn(max = with(androidx.compose.ui.platform.LocalDensity.current) { storyCap.toDp() })
                    else Modifier.wrapContentHeight()
                )
                .onSizeChanged { factsH = it.height }
        ) { facts() }
    }
}
