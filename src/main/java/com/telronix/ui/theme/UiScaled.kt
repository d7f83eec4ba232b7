package com.telronix.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

import com.telronix.data.SettingsStore
import com.telronix.data.UiScale

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/** Upper bound for the synchronous first read of the stored scale. */
private const val FIRST_READ_MS = 250L

/**
 * UI scaling helpers:
 *
 * - [rememberUiScale] reads the user-facing setting from DataStore, seeding the
 *   first frame with the best value available so it does not flash the
 *   unscaled look while the `Flow` catches up.
 * - [UiScaled] takes the resolved scale as a value and scales
 *   `LocalDensity.density` only for the composed subtree, leaving the parent
 *   unscaled. A keyed [androidx.compose.runtime.remember] rebuilds the scaled
 *   Density only when the base density, font scale or scale changes.
 */

/** The user-facing (committed) UI scale, from DataStore. */
@Composable
fun rememberUiScale(settings: SettingsStore): State<UiScale> {
    // Fallback chain, cheapest first: the process-wide [UiScaleMemory], then a
    // bounded synchronous read of the stored value, then the value used when
    // the user has never chosen a scale.
    val initial = remember(settings) {
        // Once set, this skips the blocking read entirely.
        UiScaleMemory.last
            ?: runBlocking {
                // Blocks the composing thread for at most 250 ms; on timeout this yields null and
                // the never-chosen value is used.
                withTimeoutOrNull(FIRST_READ_MS) { settings.uiScale.first() }
            }
            ?: settings.unchosenUiScale
    }
    // Still a live collector; every delivered value is also recorded so the
    // next screen that composes seeds from it.
    return settings.uiScale
        .collectAsState(initial)
        .also { UiScaleMemory.last = it.value }
}

/**
 * Prime memory with [scale] unless a value is already remembered.
 */
internal fun primeUiScale(scale: UiScale) {
    // Only fills an empty slot, so an already delivered value is never replaced.
    if (UiScaleMemory.last == null) UiScaleMemory.last = scale
}

@Composable
fun UiScaled(scale: UiScale, content: @Composable () -> Unit) {
    val base = LocalDensity.current
    val scaled = remember(base.density, base.fontScale, scale) {
        // Only density is multiplied; sp text still scales because it converts through density
        // times fontScale. Example: density 2.0 with factor 1.25 gives 2.5 px per dp.
        Density(base.density * scale.factor, base.fontScale)
    }
    CompositionLocalProvider(LocalDensity provides scaled, content = content)
}
