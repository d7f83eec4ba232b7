package com.telronix.ui.online

import androidx.compose.ui.graphics.ImageBitmap

import com.telronix.data.SizedLru

/** Records per URL whether its logo is bright, so a judged URL's pixels are never read again. */
internal object LogoTone {
    /**
     * Each verdict weighs 1, so the 512 limit is a count of URLs.
     */
    private val verdicts = SizedLru<String, Boolean>(512) { 1 }

    /** Only the known verdict (null when there is none). */
    fun known(url: String): Boolean? = verdicts.get(url)

    /** Looks up or works out the verdict; an unreadable picture gives null and is not recorded. */
    fun of(
        url: String,
        picture: ImageBitmap,
    ): Boolean? =
        verdicts.get(url)
            ?: runCatching { isBrightLogo(picture) }.getOrNull()?.also { verdicts.put(url, it) }
}
