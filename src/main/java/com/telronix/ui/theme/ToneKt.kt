@file:JvmName("ToneKt")

package com.telronix.ui.theme

import androidx.compose.ui.graphics.Color

/** Theme-invariant foreground for content drawn on artwork. */
val OnArt = Color(0xFFFFFFFF)

/** Art-anchored secondary text: white at 0.72 alpha. */
val OnArtMuted = Color(0xFFFFFFFF).copy(alpha = 0.72f)

/**
 * White at 0.30 alpha, fainter than OnArtMuted's 0.72.
 */
val Track = Color(0xFFFFFFFF).copy(alpha = 0.30f)
