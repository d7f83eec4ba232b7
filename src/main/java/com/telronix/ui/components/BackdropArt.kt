package com.telronix.ui.components

import androidx.compose.ui.graphics.ImageBitmap

/** The bitmaps handed to the backdrop renderer: [picture] and [field], each optional. */
class BackdropArt(
    val picture: ImageBitmap? = null,
    val field: ImageBitmap? = null,
)
