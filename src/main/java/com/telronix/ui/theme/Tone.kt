package com.telronix.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * Tonal-elevation palette.
 *
 * Depth is a ladder of surfaces — `background` floor → `surface`
 * raised → `surfaceHigh` raised-again. Most values resolve via
 * [MaterialTheme.colorScheme], so they follow the active theme.
 */
object Tone {
    /**
     * The floor rung; scrim and onHero also resolve to this colour, so retinting background
     * changes all three.
     */
    val background @Composable get() = MaterialTheme.colorScheme.background

    /** First surface rung. */
    val surface @Composable get() = MaterialTheme.colorScheme.surfaceContainerLow

    /** Second surface rung. */
    val surfaceHigh @Composable get() = MaterialTheme.colorScheme.surfaceContainerHigh

    /**
     * hero resolves to this same onSurface colour.
     */
    val text @Composable get() = MaterialTheme.colorScheme.onSurface
    val muted @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
    val accent @Composable get() = MaterialTheme.colorScheme.primary
    /**
     * Pairs with accent; use it only on an accent fill.
     */
    val onAccent @Composable get() = MaterialTheme.colorScheme.onPrimary

    /**
     * Fill for the focused control: full `primary` in the dark theme,
     * `primaryContainer` otherwise.
     */
    val focusFill @Composable get() =
        if (LocalDarkTheme.current) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.primaryContainer
    /**
     * Switches on the same LocalDarkTheme flag as focusFill, so each fill keeps its matching
     * foreground; change both together.
     */
    val onFocusFill @Composable get() =
        if (LocalDarkTheme.current) MaterialTheme.colorScheme.onPrimary
        else MaterialTheme.colorScheme.onPrimaryContainer

    /** The solid behind translucent layers; the same colour as `background`. */
    val scrim @Composable get() = MaterialTheme.colorScheme.background

    /**
     * Foreground drawn directly on artwork. The artwork's brightness does
     * not depend on the app theme, so this stays theme-invariant white.
     */
    val onArt @Composable get() = OnArt
    /**
     * Fixed white at 0.72 alpha, unaffected by the app theme, because artwork brightness is too.
     */
    val onArtMuted @Composable get() = OnArtMuted

    /** Unplayed portion of a seek track drawn over artwork. */
    val track @Composable get() = Track

    /** Text that anchors the active row. */
    val hero @Composable get() = MaterialTheme.colorScheme.onSurface

    /** Text on a `hero` fill. */
    val onHero @Composable get() = MaterialTheme.colorScheme.background

    val outline @Composable get() = MaterialTheme.colorScheme.outlineVariant
    val danger @Composable get() = MaterialTheme.colorScheme.error

    /** Warning colour: the palette's caution in the dark theme, a dark amber otherwise. */
    val caution @Composable get() =
        if (LocalDarkTheme.current) com.telronix.ui.theme.caution else Color(0xFF8A5300)

    /**
     * Picks whichever of two neutrals stays legible on [background]:
     * a near-black on bright backgrounds, white on dark ones.
     */
    fun readableOn(background: Color): Color =
        // Relative-luminance crossover between the two neutrals.
        if (background.luminance() > 0.1791f) Color(0xFF10131A) else Color.White
}
