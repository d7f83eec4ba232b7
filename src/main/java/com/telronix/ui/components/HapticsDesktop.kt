package com.telronix.ui.components

import androidx.compose.runtime.Composable

/**
 * A single shared no-op, so every call returns the same lambda instance.
 */
private val NoHaptics: (Haptic) -> Unit = {}

// Desktop has no haptics: every event is a no-op.
@Composable
actual fun rememberHaptics(): (Haptic) -> Unit = NoHaptics
