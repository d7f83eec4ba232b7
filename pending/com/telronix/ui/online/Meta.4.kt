package com.telronix.ui.online

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import com.telronix.data.Thumbnails
import com.telronix.online.MetaImageSize
import com.telronix.online.OnlineMetadata
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.rememberReducedMotion
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@Composable
public fun MetaPicture(
    url: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    alignment: Alignment = Alignment.Center,
    maxWidth: Int = 480,
    contentDescription: String? = null,
    /** Called when the full image has finished fading in. */
    onShown: (() -> Unit)? = null,
    /** Called when the picture cannot be loaded. */
    onFailed: (() -> Unit)? = null,
) {
    // With no url or no client nothing is drawn and onFailed is not called.
    if (url == null) return
    val client = OnlineMetadata.current ?: return

    // The width the slot is actually drawn at can raise the decode size above maxWidth.
    var drawnWidth by remember { mutableIntStateOf(0) }
    // Before the first measure drawnWidth is 0, so a 480 default decodes at 480. A slot drawn 720
    // wide raises this to 720 and restarts the load effect.
    val effectiveMax = maxOf(maxWidth, drawnWidth)
    var bitmap by remember(url) {
        mutableStateOf<ImageBitmap?>(Thumbnails.peekSharp(url, effectiveMax, maxWidth))
    }
    // The blurred preview, skipped on television.
    val lowUrl = remember(url) { if (Motion.television) null else MetaImageSize.tiny(url) }
    var low by remember(url) {
        mutableStateOf(
            if (bitmap == null && lowUrl != null) Thumbnails.peekOnline(lowUrl, 160) else null,
        )
    }
    // A full image already in memory starts visible; otherwise it fades in.
    val fade = remember(url) { Animatable(if (bitmap != null) 1f else 0f) }
    // Television is always treated as reduced motion.
    val reduced = if (Motion.television) true else rememberReducedMotion()
    // Under reduced motion images snap in instead of fading.
    val reducedAnim = reduced || Motion.reduced

    LaunchedEffect(url, effectiveMax) {
        bitmap?.let { held ->
            // A sharp copy already held at the size this slot asks for needs no new load.
            if (held.width >= Thumbnails.lighter(effectiveMax)) return@LaunchedEffect
        }
        val started = System.nanoTime()
        coroutineScope {
            suspend fun decode(u: String, effectiveMax: Int) =
                Thumbnails.load(client, u, effectiveMax, fallbackMax = maxWidth)

            if (bitmap == null && lowUrl != null) {
                // The blurred preview loads beside the sharp image, never ahead of it.
                val lowJob = launch {
                    val preview = decode(lowUrl, 160)
                    // A preview never replaces a sharp image already held.
                    if (bitmap == null) low = preview
                }
                val sharp = decode(url, effectiveMax)
                // Once the sharp decode has returned, the preview load is no longer needed.
                lowJob.cancel()
                if (sharp != null) {
                    // A sharp image that arrives quickly needs no preview.
                    if ((System.nanoTime() - started) / 1_000_000 <= 600) low = null
                    bitmap = sharp
                } else {
                    onFailed?.invoke()
                }
            } else {
                val sharp = decode(url, effectiveMax)
                // Failure is only reported when nothing is held, so a smaller held image stays on
                // screen.
                if (sharp != null) bitmap = sharp else if (bitmap == null) onFailed?.invoke()
            }
        }
    }

    val lowAlpha = remember(url) { Animatable(if (low != null) 1f else 0f) }
    // Keyed on presence, so swapping one preview for another does not restart the fade.
    LaunchedEffect(low != null) {
        val l = low
        if (l != null && lowAlpha.value < 1f) {
            if (reducedAnim) lowAlpha.snapTo(1f) else lowAlpha.animateTo(1f, tween(220))
        }
    }
    val shownNow = bitmap
    // Keyed on presence, so a larger image replacing a held one does not fade again.
    LaunchedEffect(shownNow != null) {
        if (shownNow != null && fade.value < 1f) {
            if (reducedAnim) fade.snapTo(1f) else fade.animateTo(1f, tween(380))
        }
    }
    // The full image counts as shown once its fade has finished.
    val faded by remember(url) { derivedStateOf { fade.value >= 1f } }
    if (onShown != null) {
        // Fires again for a new url, but not when a sharp image replaces one already shown.
        LaunchedEffect(url, faded, shownNow != null) {
            if (faded && shownNow != null) onShown()
        }
    }

    Box(
        modifier.onSizeChanged { drawnWidth = it.width.takeIf { width -> width > 0 } ?: 0 },
        contentAlignment = Alignment.TopStart,
    ) {
        val l = low
        // The preview is dropped once the full image is fully opaque.
        if (l != null && !faded) {
            Image(
                l, contentDescription = null,
                modifier = Modifier.matchParentSize()
                    .graphicsLayer { this.alpha = lowAlpha.value }
                    .blur(TINY_BLUR),
                alignment = alignment, contentScale = contentScale,
                filterQuality = FilterQuality.Low,
            )
        }
        val s = shownNow
        if (s != null) {
            Image(
                s, contentDescription = contentDescription,
                modifier = Modifier.matchParentSize().graphicsLayer { this.alpha = fade.value },
                alignment = alignment, contentScale = contentScale,
                filterQuality = Thumbnails.drawFilter,
            )
        }
    }
}
