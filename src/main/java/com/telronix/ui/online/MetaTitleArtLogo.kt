/*
 * Returns LogoTone's brightness verdict for a shown logo, null included.
 */
package com.telronix.ui.online

import androidx.compose.ui.graphics.ImageBitmap

fun isLogoBright(url: String, shown: ImageBitmap): Boolean? = LogoTone.of(url, shown)
