/*
 * Supplies the desktop `actual` for `deviceForm()`, always reporting Desktop.
 */
package com.telronix.ui.components

import androidx.compose.runtime.Composable
import com.telronix.data.DeviceForm

/**
 * Never Tv, so `isTouch()` returns true here.
 */
@Composable
internal actual fun deviceForm(): DeviceForm = DeviceForm.Desktop
