package com.telronix.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telronix.data.DeviceForm

// The platform parts; the desktop build's actuals sit in the *Desktop.kt files.

/** A hover tip with [label] (and its keyboard [shortcut]) on [side] of [content]. */
@Composable
expect fun IconTip(
    label: String,
    modifier: Modifier = Modifier,
    shortcut: String? = null,
    side: TipSide = TipSide.Above,
    content: @Composable () -> Unit,
)

/** Plays a [Haptic] where the device has haptics. */
@Composable
expect fun rememberHaptics(): (Haptic) -> Unit

/** The kind of device the program runs on. */
@Composable
internal expect fun deviceForm(): DeviceForm
