package com.telronix.ui.onboarding

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.telronix.ui.theme.caution

// Storage artwork: a framed bar filled to a low or high level.
private fun drawStorageArt(track: Color, ground: Color, low: Boolean, accent: Color, canvas: DrawScope) {
    with(canvas) {
        val used = if (low) 0.18f else 0.78f
        // outer frame
        drawRoundRect(track, topLeft = Offset.Zero, size = size, cornerRadius = CornerRadius(size.height * 0.22f))
        val inset = size.height * 0.14f
        // The inset comes off both sides; a 100x40 canvas gives inset 5.6 and inner 88.8x28.8.
        val inner = Size(size.width - inset * 2, size.height - inset * 2)
        drawRoundRect(ground, topLeft = Offset(inset, inset), size = inner, cornerRadius = CornerRadius(size.height * 0.22f))
        // Drawn after the ground so the fill sits on top of it.
        drawRoundRect(
            if (low) accent else caution,
            topLeft = Offset(inset, inset),
            size = Size(inner.width * used, inner.height),
            cornerRadius = CornerRadius(size.height * 0.22f),
        )
    }
}

// Mobile data artwork: a pill-shaped usage bar with a round knob on it.
private fun drawMobileDataArt(track: Color, save: Boolean, accent: Color, ground: Color, canvas: DrawScope) {
    with(canvas) {
        val road = size.height * 0.42f
        // Centers the track vertically; a 40-high canvas gives road 16.8 and top 11.6.
        val top = (size.height - road) / 2f
        drawRoundRect(track, topLeft = Offset(0f, top), size = Size(size.width, road), cornerRadius = CornerRadius(road / 2f))
        val used = if (save) 0.58f else 1f
        drawRoundRect(
            if (save) accent else caution,
            topLeft = Offset(0f, top),
            size = Size(size.width * used, road),
            cornerRadius = CornerRadius(road / 2f),
        )
        // knob: outer ring in the ground color, inner dot in the accent color
        val head = Offset(size.width * 0.4f, size.height / 2f)
        // Drawn after the bar so the knob covers it, and it stays at 40% width whatever the fill
        // level.
        drawCircle(ground, radius = size.height * 0.42f, center = head)
        drawCircle(accent, radius = size.height * 0.3f, center = head)
    }
}
