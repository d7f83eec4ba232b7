/*
 * Holds the spinner, stroke, gap and side sizes of a loading indicator for each device form. Each
 * form has one shared instance.
 */
package com.telronix.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.DeviceForm

internal class LoaderSizes(
    val spinner: Dp,
    val stroke: Dp,
    val gap: Dp,
    val side: Dp,
) {
    companion object {
        private val Phone = LoaderSizes(spinner = 24.dp, stroke = 2.dp, gap = 24.dp, side = 16.dp)
        private val Tv = LoaderSizes(spinner = 32.dp, stroke = 2.5.dp, gap = 30.dp, side = 72.dp)
        private val Desktop = LoaderSizes(spinner = 28.dp, stroke = 2.dp, gap = 30.dp, side = 48.dp)

        /**
         * Repeated calls for the same form return the same instance rather than a new one.
         */
        fun of(form: DeviceForm): LoaderSizes = when (form) {
            DeviceForm.Phone -> Phone
            DeviceForm.Tv -> Tv
            DeviceForm.Desktop -> Desktop
        }
    }
}
