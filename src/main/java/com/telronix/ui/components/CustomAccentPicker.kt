/*
 * Shows a dialog where the user builds an accent colour from a hue slider and a saturation slider,
 * with lightness held at SEED_LIGHTNESS. Hue and strength are the only state kept with
 * rememberSaveable. Each recomposition rebuilds the seed from them, derives a palette for the
 * current light or dark theme, and animates a preview colour toward that palette's primary. The
 * swatch, the chip and both slider thumbs use the animated preview, while Done hands back the
 * un-animated seed as ARGB. Dragging the hue slider calls a step tick each time it crosses a
 * HUE_TICK band.
 */
package com.telronix.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.LocalDarkTheme
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.TmCustomAccent
import com.telronix.ui.theme.Tone

/** Seed the picker opens on when no custom accent is given. */
private const val DEFAULT_SEED = 0xFF7C5CFF.toInt()

/** Fixed HSL lightness of every seed and rail colour the picker produces. */
private const val SEED_LIGHTNESS = 0.55f

/** Lowest saturation the strength slider allows. */
private const val MIN_STRENGTH = 0.25f

/** Hue span, in degrees, per step tick while dragging the hue slider. */
private const val HUE_TICK = 30f

/** Gradient stops of the hue rail. */
private val HUES = listOf(0f, 60f, 120f, 180f, 240f, 300f, 359f)

/**
 * Dialog for picking a custom accent seed from hue and saturation.
 * [onPick] receives the chosen colour as ARGB.
 */
@Composable
fun CustomAccentPicker(
    initial: Int?,
    onPick: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    val s = LocalStrings.current

    // Only the first composition copies start into the saved hue and strength below, since those
    // states take no key; start.first is used as hue and start.second as saturation.
    val start = remember(initial) { TmCustomAccent.hsl(Color(initial ?: DEFAULT_SEED)) }
    var hue by rememberSaveable { mutableFloatStateOf(start.first) }
    var strength by rememberSaveable {
        // Saturation below MIN_STRENGTH is raised, so a greyish initial colour with saturation 0.1
        // opens at 0.25, and Done then returns a different colour even if nothing is touched.
        mutableFloatStateOf(start.second.coerceIn(MIN_STRENGTH, 1f))
    }

    // Hue is capped at 359.9 so a value taken from start cannot reach 360, while the slider itself
    // only produces 0 to 359; strength needs no clamp because its setup and slider range keep it
    // between MIN_STRENGTH and 1.
    val seed = Color.hsl(
        hue.coerceIn(0f, 359.9f),
        strength,
        SEED_LIGHTNESS
    )

    val dark = LocalDarkTheme.current
    // The palette is rebuilt only when the seed or the theme changes, not on every recomposition.
    val palette = remember(seed, dark) { TmCustomAccent.roles(seed, dark) }

    // Preview colour eases toward the new primary.
    val preview by animateColorAsState(
        targetValue = palette.primary,
        animationSpec = Motion.standard(Motion.Fast),
        label = "customAccent"
    )

    // TmCustomAccent.adjusted is asked once per seed; its result decides whether the note at the
    // end of the dialog is shown.
    val adjusted = remember(seed) { TmCustomAccent.adjusted(seed) }

    // The returned step function is called only from the hue slider's change handler.
    val step = rememberStepTick()

    TmAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onPick(seed.toArgb()) }) { Text(s.commonDone) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(s.commonCancel) }
        },
        title = { Text(s.accentCustomTitle) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // A plain swatch and a chip showing the label colour on the accent.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(preview)
                    )
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(preview)
                            .padding(horizontal = 18.dp, vertical = 8.dp)
                    ) {
                        // The label takes palette.onPrimary directly, so it switches at once while
                        // the chip's background is still easing toward the new primary.
                        Text(
                            s.commonPlay,
                            color = palette.onPrimary,
                            style = MaterialTheme.typography.labelLarge.copy(
                                fontWeight = FontWeight.SemiBold
                            )
                        )
                    }
                }

                Text(
                    s.accentCustomHue,
                    style = MaterialTheme.typography.labelMedium,
                    color = Tone.muted
                )
                // The slider's track is transparent; the hue gradient is drawn behind it.
                Box {
                    // The rail is rebuilt from the current strength, so its gradient tracks the
                    // saturation slider; it is inset 10dp on each side and centred behind the
                    // slider.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp)
                            .height(6.dp)
                            .align(Alignment.Center)
                            .clip(RoundedCornerShape(3.dp))
                            .background(
                                Brush.horizontalGradient(
                                    HUES.map { Color.hsl(it, strength, SEED_LIGHTNESS) }
                                )
                            )
                    )
                    // Both track colours are transparent so the gradient rail shows through, and
                    // the thumb takes the preview colour.
                    Slider(
                        value = hue,
                        onValueChange = {
                            // One tick per HUE_TICK band crossed, not one per drag event.
                            if ((it / HUE_TICK).toInt() != (hue / HUE_TICK).toInt()) step()
                            hue = it
                        },
                        valueRange = 0f..359f,
                        colors = SliderDefaults.colors(
                            thumbColor = preview,
                            inactiveTrackColor = Color.Transparent,
                            activeTrackColor = Color.Transparent
                        )
                    )
                }

                Text(
                    s.accentCustomSaturation,
                    style = MaterialTheme.typography.labelMedium,
                    color = Tone.muted
                )
                // The slider's range keeps strength between MIN_STRENGTH and 1 while dragging,
                // matching the clamp applied when the dialog opens.
                Slider(
                    value = strength,
                    onValueChange = { strength = it },
                    valueRange = MIN_STRENGTH..1f,
                    colors = SliderDefaults.colors(
                        thumbColor = preview,
                        activeTrackColor = preview
                    )
                )

                // The note only appears while adjusted is true for the current seed, and it
                // updates as the sliders move.
                if (adjusted) {
                    Text(
                        s.accentCustomAdjusted,
                        style = MaterialTheme.typography.bodySmall,
                        color = Tone.muted
                    )
                }
            }
        }
    )
}
