package com.telronix.ui.onboarding

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics

// Marks an option row as selected for accessibility services.
private fun Modifier.optionRowSelection(selected: Boolean): Modifier =
    semantics { this.selected = selected }

// Marks a choice card as selected for accessibility services.
private fun Modifier.choiceCardSelection(selected: Boolean): Modifier =
    semantics { this.selected = selected }

// Draws a rounded storage bar with a filled segment and a dot marker on top of it.
private fun DrawScope.drawStorageArt(track: Color, low: Boolean, accent: Color, ground: Color) {
    val strokeWidth = size.height * 0.42f
    val top = (size.height - strokeWidth) / 2f
    // Half the stroke width as radius makes both ends fully round.
    val corner = CornerRadius(strokeWidth / 2f, strokeWidth / 2f)
    drawRoundRect(track, Offset(0f, top), Size(size.width, strokeWidth), corner)
    val fillStart = if (low) size.width * 0.34f else 0f
    // The fill always ends at 62% of the width; when low it starts at 34%, so its width is 0.62 -
    // 0.34 = 0.28 of the bar.
    drawRoundRect(accent, Offset(fillStart, top), Size(size.width * (0.62f - (if (low) 0.34f else 0f)), strokeWidth), corner)
    val center = Offset(size.width * 0.48f, size.height / 2f)
    // The ground-colored disc is 0.12 × height wider in radius than the accent dot, leaving a gap
    // ring around it.
    drawCircle(ground, size.height * 0.42f, center)
    drawCircle(accent, size.height * 0.30f, center)
}
