package com.telronix.ui.online

import androidx.compose.ui.graphics.ImageBitmap
import com.telronix.data.Thumbnails
import com.telronix.online.MetaInfo
import com.telronix.online.OnlineMetadata
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetch the title logo and work out its tone ahead of time, so [LogoTone] already knows
 * whether the logo is bright when something draws it. A url already known to the metadata
 * is used as is; otherwise it is looked up, and a failed lookup counts as no logo.
 */
suspend fun prefetchTitleLogo(info: MetaInfo) {
    val meta = OnlineMetadata.current ?: return
    val known = meta.peekLogo(info)
    val url = (
        if (known != null) known.url
        else withContext(Dispatchers.IO) { runCatching { meta.logo(info) }.getOrNull() }
        ) ?: return
    // A cached picture is used first, so a fetch happens only on a miss.
    val picture = Thumbnails.peekOnline(url, 500)
        ?: Thumbnails.online(url, 500, true) { meta.image(url) }
        ?: return
    if (LogoTone.known(url) != null) return
    withContext(Dispatchers.Default) { LogoTone.of(url, picture) }
}

// Samples every 7th pixel and averages the luminance of the mostly opaque ones,
// weighted by their alpha.
internal fun isBrightLogo(picture: ImageBitmap): Boolean {
    val pixels = IntArray(picture.width * picture.height)
    picture.readPixels(pixels)
    var light = 0.0
    var opaque = 0.0
    for (i in pixels.indices step 7) {
        val pixel = pixels[i]
        val alpha = (pixel ushr 24 and 0xff) / 255.0
        if (alpha <= 0.5) continue
        val red = (pixel shr 16 and 0xff) / 255.0
        val green = (pixel shr 8 and 0xff) / 255.0
        val blue = (pixel and 0xff) / 255.0
        // Rec. 709 luma weights: pure green at full alpha scores 0.7152, just under the 0.72 cut,
        // so it is not bright.
        light += (0.2126 * red + 0.7152 * green + 0.0722 * blue) * alpha
        opaque += alpha
    }
    // With no sampled pixel above half alpha the logo counts as not bright, and the guard avoids
    // dividing by zero.
    return opaque > 0 && light / opaque > 0.72
}
