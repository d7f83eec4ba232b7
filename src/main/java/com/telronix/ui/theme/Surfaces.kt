package com.telronix.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

// ---- Surfaces ------------------------------------------------------

/**
 * Whether the current content is painted on a floating surface.
 * Defaults to false.
 */
val LocalOnFloating = staticCompositionLocalOf { false }

/**
 * The rim a floating surface wears: [Floating.border] wide, in the
 * outline tone.
 */
@Composable
fun floatingBorder(): BorderStroke = BorderStroke(Floating.border, Tone.outline)

/**
 * A floating surface: clipped to [shape], filled with [fill] and edged
 * with [floatingBorder].
 */
@Composable
fun Modifier.floatingSurface(
    fill: Color = FloatingTone.dialog,
    shape: Shape = Floating.dialogShape,
): Modifier = this.clip(shape).background(fill).border(floatingBorder(), shape)
