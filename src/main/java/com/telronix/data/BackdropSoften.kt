package com.telronix.data

import androidx.compose.ui.graphics.ImageBitmap

/** Softens a backdrop frame; see [Thumbnails.soften]. */
fun backdropSoften(source: ImageBitmap): ImageBitmap = Thumbnails.soften(source)
