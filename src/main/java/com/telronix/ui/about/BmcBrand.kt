package com.telronix.ui.about

import androidx.compose.ui.graphics.Color

/**
 * Fixed brand colours, independent of the app theme.
 */
object BmcBrand {
    /** The brand yellow. */
    val Yellow = Color(0xFFFFDD00)

    /** The dark ink colour. */
    val Ink = Color(0xFF0D0C22)
}
