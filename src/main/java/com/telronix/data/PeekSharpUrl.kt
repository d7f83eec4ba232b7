package com.telronix.data

/** Adapter for [sharperUrl] used for the peek image. */
internal val peekSharpUrl = { url: String, screenWidthPx: Int -> sharperUrl(url, screenWidthPx) }
