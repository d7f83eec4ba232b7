package com.telronix.data

import androidx.compose.ui.graphics.ImageBitmap

/** Decodes a backdrop's mini thumbnail and softens it.
 *  Null when [Thumbnails.mini] yields no bitmap. */
fun backdropMini(mini: ByteArray): ImageBitmap? = Thumbnails.mini(mini)?.let(Thumbnails::soften)
