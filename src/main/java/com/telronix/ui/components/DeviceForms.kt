package com.telronix.ui.components

import androidx.compose.runtime.Composable
import com.telronix.data.DeviceForm

/**
 * True on every form but a TV.
 */
@Composable
internal fun isTouch(): Boolean = deviceForm() != DeviceForm.Tv
