package com.telronix.ui.components

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * Shares one [TextMeasurer] while the font resolver, density and layout direction stay the same;
 * a new one is built when any of them changes.
 */
internal object LetterLayouts {
    private var fonts: FontFamily.Resolver? = null
    private var density: Density? = null
    private var direction: LayoutDirection? = null
    private var current: TextMeasurer? = null

    fun measurer(fonts: FontFamily.Resolver, density: Density, direction: LayoutDirection): TextMeasurer {
        val kept = current
        // Any change in resolver, density or direction replaces the shared measurer, and its
        // cached layouts are dropped with it.
        if (kept != null && fonts == this.fonts && density == this.density && direction == this.direction) {
            return kept
        }
        this.fonts = fonts
        this.density = density
        this.direction = direction
        // Each measurer caches up to 64 text layouts.
        val next = TextMeasurer(fonts, density, direction, cacheSize = 64)
        current = next
        return next
    }
}
