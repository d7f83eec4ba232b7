package com.telronix.ui.online

import androidx.compose.ui.graphics.ImageBitmap

import com.telronix.data.SizedLru

/** URL別の「ロゴが明るいか」判定の記録室。判定済みの URL は画素を読み直さない。 */
internal object LogoTone {
    /**
     * Each verdict weighs 1, so the 512 limit is a count of URLs.
     */
    private val verdicts = SizedLru<String, Boolean>(512) { 1 }

    /** 既知判定だけを返す (無ければ null)。 */
    fun known(url: String): Boolean? = verdicts.get(url)

    /** 明るさ判定を引く/導く。読めない画像は null で返す (読めなければ記録しない)。 */
    fun of(
        url: String,
        picture: ImageBitmap,
    ): Boolean? =
        verdicts.get(url)
            ?: runCatching { isBrightLogo(picture) }.getOrNull()?.also { verdicts.put(url, it) }
}
