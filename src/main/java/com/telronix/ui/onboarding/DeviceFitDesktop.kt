package com.telronix.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telronix.data.DeviceFit

// Desktop values: no seek thumbnails, no wallpaper colours, no picture settings.

val wallpaperColoursOffered: Boolean
    get() = false

/**
 * A constant false on this desktop host, which has no picture settings to offer.
 */
val hasPictureSettings: Boolean = false

/**
 * The device fit reported by [DeviceProbes], remembered across recompositions so the
 * probe is not re-run on every recomposition.
 */
@Composable
fun rememberDeviceFit(): DeviceFit = remember { DeviceProbes.fit() }

/** A desktop host shows no seek thumbnails. */
@Composable
fun rememberSeekThumbnailsShown(): Boolean = false
