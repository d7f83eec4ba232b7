package com.telronix.ui.components

import androidx.compose.ui.graphics.ImageBitmap

/** Media decoded to a bitmap. */
class Decoded(val bitmap: ImageBitmap?)
