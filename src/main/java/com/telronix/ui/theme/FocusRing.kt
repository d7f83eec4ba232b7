package com.telronix.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

/** The colour of a keyboard focus ring: the foreground tone, so it shows on any fill. */
@Composable
fun focusRingColor(): Color = MaterialTheme.colorScheme.onSurface

/** A [Focus.Ring]-wide ring around the control while [visible]. */
@Composable
fun Modifier.focusRing(visible: Boolean, shape: Shape): Modifier =
    focusDrawn(visible, focusRingColor(), shape, Color.Transparent)

/** While [focused], fills the control with [fill] and rings it in [color]. */
fun Modifier.focusDrawn(focused: Boolean, color: Color, shape: Shape, fill: Color): Modifier =
    if (!focused) this else this.background(fill, shape).border(Focus.Ring, color, shape)

/** The same, for a focus state that changes. */
fun Modifier.focusDrawn(focused: androidx.compose.runtime.State<Boolean>, color: Color, shape: Shape, fill: Color): Modifier =
    focusDrawn(focused.value, color, shape, fill)
