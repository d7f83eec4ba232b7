package com.telronix.data

/** Adapter for [sharperUrl] used for the sharp image. */
internal val sharpUrl = { url: String, screenWidthPx: Int -> sharperUrl(url, screenWidthPx) }
