package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.ui.components.isTouch
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusRing
import kotlin.math.max

@Composable
fun Synopsis(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    lines: Int? = null,
    holdLines: Boolean = false,
) {

    val strings = LocalStrings.current
    val isTv = !isTouch()
    val cutAt = lines ?: if (isTv) 4 else 3
    // Keying on text resets the open and cut flags when different text arrives.
    var open by remember(text) { mutableStateOf(false) }
    var cut by remember(text) { mutableStateOf(false) }

    val interaction = remember { MutableInteractionSource() }
    val isFocused by interaction.collectIsFocusVisibleAsState()
    val shape = RoundedCornerShape(Corner.small)

    val tappable = cut || open
    val base = modifier
        .clip(shape)
        .background(if (isFocused) Tone.surfaceHigh else Color.Transparent)
        .focusRing(isFocused, shape)
    val clickable = if (tappable) {
        base.clickable(
            interactionSource = interaction,
            indication = if (isTv) null else LocalIndication.current,
        ) { open = !open }
    } else {
        base
    }

    val textMeasurer = rememberTextMeasurer()
    val baseStyle = LocalTextStyle.current.merge(style)
    val measurePolicy = MeasurePolicy { measurables, constraints ->

        val unconstrained = constraints.copy(minWidth = 0, minHeight = 0)
        val paragraph = measurables[0].measure(unconstrained)

        // While collapsed, check whether the text needs more than cutAt lines.
        if (!open) {
            val available = if (constraints.hasBoundedWidth) constraints.maxWidth else paragraph.width
            // The displayed Text is already capped at cutAt lines, so a separate measurement with
            // the same style and width is needed to tell whether the full text runs past that
            // limit.
            val overflowed = textMeasurer.measure(
                text = text,
                style = baseStyle,
                maxLines = cutAt,
                overflow = TextOverflow.Ellipsis,
                constraints = androidx.compose.ui.unit.Constraints(maxWidth = available),
            ).hasVisualOverflow
            // Measure runs on every layout pass, so the state is written only when the result
            // changes; each write recomposes, updating the toggle's visibility and click handling.
            if (overflowed != cut) cut = overflowed
        }
        // With holdLines the toggle is measured even while invisible, so its row is always
        // reserved and the height does not jump when it appears.
        val shouldShowToggle = cut || open || holdLines
        val toggle = if (shouldShowToggle) measurables[1].measure(unconstrained) else null

        val gap = 2.dp.roundToPx()
        val width = max(paragraph.width, toggle?.width ?: 0)
        // The 2dp gap counts only when the toggle is present: a 60px paragraph with a 20px toggle
        // at density 2 gives 60 + 4 + 20 = 84px.
        val height = paragraph.height + (toggle?.let { gap + it.height } ?: 0)
        layout(width, height) {
            paragraph.placeRelative(0, 0)
            toggle?.placeRelative(0, paragraph.height + gap)
        }
    }

    Layout(
        content = {
            Text(
                text = text,
                style = style,
                color = Tone.text,
                maxLines = if (open) Int.MAX_VALUE else cutAt,
                overflow = TextOverflow.Ellipsis,
                minLines = if (holdLines && !open) cutAt else 1,
            )
            Text(
                text = if (open) strings.commonLess else strings.commonMore,
                // The toggle keeps its space but stays hidden and silent until it can act.
                modifier = Modifier
                    .graphicsLayer { alpha = if (cut || open) 1f else 0f }
                    .then(if (tappable) Modifier else Modifier.clearAndSetSemantics {}),
                style = MaterialTheme.typography.labelLarge,
                color = Tone.accent,
                fontWeight = FontWeight.SemiBold,
            )
        },
        modifier = clickable.padding(horizontal = if (isTv) 6.dp else 0.dp, vertical = 2.dp),
        measurePolicy = measurePolicy,
    )
}
