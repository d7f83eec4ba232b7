package com.telronix.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/**
 * FloatingTone — fills for dialogs, sheets, menus, the scrim and controls on floating layers.
 * All of them resolve to MaterialTheme.colorScheme.
 */
object FloatingTone {
    /**
     * Dialogs sit one container step above sheets (High vs Low), so the two fills differ.
     */
    val dialog: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.surfaceContainerHigh
    val sheet: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.surfaceContainerLow

    val menu: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.surfaceContainer
    /**
     * The copy replaces the scheme's scrim alpha rather than multiplying it.
     */
    val scrim: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.scrim.copy(alpha = Floating.SCRIM_ALPHA)

    /**
     * Control fill: one step stronger when drawn on a floating layer ([LocalOnFloating]).
     */
    val control: Color @Composable @ReadOnlyComposable get() =
        if (LocalOnFloating.current) {
            // On a floating layer the dialog fill is surfaceContainerHigh, so controls step up to
            // Highest to stay distinct from it.
            MaterialTheme.colorScheme.surfaceContainerHighest
        } else {
            MaterialTheme.colorScheme.surfaceContainerHigh
        }
}
