package com.telronix.ui.browse

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.ui.graphics.ImageBitmap

// Once a still is shown, fades it in over 240ms; with still set it appears
// without the fade.
internal suspend fun revealEpisodeStill(
    shown: ImageBitmap?,
    reveal: Animatable<Float, AnimationVector1D>,
    still: Boolean,
) {
    // Nothing to fade without a still, and a finished fade never replays.
    if (shown == null || reveal.value >= 1f) return
    // Both paths end at 1, which the check above treats as done.
    if (still) reveal.snapTo(1f) else reveal.animateTo(1f, tween(durationMillis = 240))
}
