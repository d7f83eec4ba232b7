package com.telronix.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.Accent
import com.telronix.data.DeviceForm
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.LocalDarkTheme
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.TmAccents
import com.telronix.ui.theme.TmCustomAccent
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState

private const val DISABLED_ALPHA = 0.38f
private val MONO_DISC = Color(0xFF6B6B6B)

/**
 * The full set of accents, as swatches you pick from, laid out in a wrapping row.
 * Focus, hover and press scale each swatch around its centre.
 *
 * @param custom The picked custom colour as ARGB, or null until one is chosen.
 * @param onCustom Picked a new custom colour. It also enables the custom swatch,
 *   which opens the picker; omitting it hides the swatch.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AccentSwatches(
    selected: Accent,
    onPick: (Accent) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    size: Dp = 32.dp,
    custom: Int? = null,
    onCustom: ((Int) -> Unit)? = null,
) {
    val tick = rememberStepTick()
    // Saveable, so an open picker stays open across activity recreation.
    var picking by rememberSaveable { mutableStateOf(false) }

    // Disabled dims the whole row.
    FlowRow(
        modifier.alpha(if (enabled) 1f else DISABLED_ALPHA),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Without a picker to open, the custom swatch would be a dead control.
        Accent.entries.filterNot { it == Accent.Custom && onCustom == null }.forEach { accent ->
            val swatch: @Composable () -> Unit = {
                Swatch(accent, accent == selected, enabled, size, custom) {
                    // Tapping Custom only opens the picker, so onPick is never called with
                    // Accent.Custom from here. The custom colour arrives through onCustom.
                    if (accent == Accent.Custom) picking = true else {
                        // Only a real change ticks.
                        if (accent != selected) tick()
                        // Re-tapping the selected accent still reports it; only the tick is
                        // skipped.
                        onPick(accent)
                    }
                }
            }
            // On desktop each swatch gets a tooltip with its label.
            if (deviceForm() == DeviceForm.Desktop) IconTip(accent.label) { swatch() } else swatch()
        }
    }

    // Checked again here because onCustom may turn null while picking is still true.
    if (picking && onCustom != null) {
        // Closes the picker, ticks, then reports the new colour.
        val pick = remember(tick, onCustom) {
            { argb: Int ->
                picking = false
                // The tick fires after the picker is closed and before the new colour is reported.
                tick()
                onCustom(argb)
            }
        }
        // Dismissing only closes the picker: no tick, no colour.
        CustomAccentPicker(custom, pick) { picking = false }
    }
}

@Composable
private fun Swatch(
    accent: Accent, chosen: Boolean, enabled: Boolean, size: Dp, custom: Int?, onTap: () -> Unit,
) {
    val dark = LocalDarkTheme.current
    // Once a custom colour exists, its own face is shown; before that the custom
    // swatch is drawn as a rainbow disc.
    val swatch = when {
        // The swatch shows the primary role derived from the custom colour for the current theme,
        // not the raw ARGB.
        accent == Accent.Custom && custom != null -> TmCustomAccent.roles(Color(custom), dark).primary
        else -> TmAccents.swatch(accent, dark)
    }
    // Pressed shrinks the swatch; otherwise focus, then hover, grows it.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusVisibleAsState()
    val hovered by source.collectIsHoveredAsState()
    val pressed by source.collectIsPressedAsState()
    val animatedScale by animateFloatAsState(
        if (pressed) 0.92f else if (focused) 1.15f else if (hovered) 1.08f else 1f,
        Motion.standard(Motion.Fast),
        label = "swatchScale",
    )
    // The ring shows focus first, then marks the chosen swatch in its own colour.
    val ring = when {
        // Focus outranks the chosen mark, so a focused chosen swatch shows the text-colour ring.
        focused -> Tone.text
        chosen -> swatch
        else -> Color.Transparent
    }
    // The ring is drawn larger than the disc, with a gap between them.
    val width = if (focused) 3.dp else 2.dp
    // The chosen mark takes the readable ink for its swatch; Monochrome uses white
    // over its grey disc.
    val mark = if (accent == Accent.Monochrome) Color.White else Tone.readableOn(swatch)
    // Scale is applied outermost, so the ring and the disc grow and shrink together about the same
    // centre.
    val scaleModifier = Modifier.scale(animatedScale)
    val ringModifier = remember(size, ring, width) {
        // With size 32dp the box is 44dp, the 5dp padding leaves 34dp, and the 32dp disc sits 1dp
        // inside that. That gives a 4dp gap under a 2dp ring and a 3dp gap under a focused 3dp
        // ring.
        Modifier.size(size + 12.dp).border(width, ring, CircleShape).padding(5.dp)
    }
    val focusModifier = remember(enabled) {
        // A disabled swatch is also dropped from focus traversal, not just made unclickable.
        Modifier.focusProperties { canFocus = enabled }
    }
    val semanticsModifier = remember(accent, chosen) {
        Modifier.semantics {
            // Together with Role.RadioButton, this lets accessibility services announce the row as
            // a single-choice group.
            contentDescription = accent.label
            this.selected = chosen
        }
    }
    val clickableModifier = remember(enabled, source, accent, chosen, onTap) {
        Modifier.clickable(
            interactionSource = source,
            indication = null,
            enabled = enabled,
            role = Role.RadioButton,
            onClick = onTap,
        )
    }

    Box(
        scaleModifier.then(ringModifier).then(focusModifier).then(semanticsModifier).then(clickableModifier),
        contentAlignment = Alignment.Center,
    ) {
        // The disc is drawn so Monochrome can show a split.
        val outline = Tone.outline
        Canvas(Modifier.size(size)) {
            if (accent == Accent.Custom && custom == null) {
                // No custom colour yet: a rainbow disc stands for the picker.
                drawCircle(Brush.sweepGradient(listOf(Color.Red, Color.Yellow, Color.Green, Color.Cyan, Color.Blue, Color.Magenta, Color.Red)))
                drawCircle(outline, style = Stroke(width = 1.dp.toPx()))
            } else if (accent == Accent.Monochrome) {
                // A dark left half and a light right half, outlined so the edge
                // shows against any fill.
                drawArc(Color(0xFF111111), startAngle = 90f, sweepAngle = 180f, useCenter = true)
                // Arcs start at three o'clock and run clockwise, so 90° to 270° covers the left
                // half and 270° to 90° the right.
                drawArc(Color(0xFFF2F2F2), startAngle = 270f, sweepAngle = 180f, useCenter = true)
                drawCircle(outline, style = Stroke(width = 1.dp.toPx()))
            } else drawCircle(swatch)
            // A grey disc behind the check keeps it readable across both halves.
            if (chosen && accent == Accent.Monochrome) {
                // this.size is the canvas size in pixels, not the Dp parameter. At 32dp the grey
                // disc is about 21.8dp across, enough to hold the 17.6dp check.
                drawCircle(MONO_DISC, radius = this.size.minDimension * 0.34f)
            }
        }
        if (chosen) Icon(
            imageVector = TmIcons.check,
            contentDescription = null,
            tint = mark,
            modifier = Modifier.size(size * 0.55f),
        )
    }
}
