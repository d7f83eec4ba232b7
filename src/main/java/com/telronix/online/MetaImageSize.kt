package com.telronix.online

/**
 * Picture sizes of the metadata service. Its picture addresses carry the width as a path part,
 * `…/w{width}/{name}` (or `…/original/{name}`), so another size is the same address with another
 * width.
 */
object MetaImageSize {
    /** The widths the service serves, narrowest first. */
    private val WIDTHS = listOf(92, 185, 342, 500, 780, 1280)
    private val SIZE = Regex("/(w\\d+|original)/")

    /** The narrowest served size at least [width] wide; the original past the widest. */
    fun atLeast(url: String, width: Int): String {
        val part = WIDTHS.firstOrNull { it >= width }?.let { "w$it" } ?: "original"
        return SIZE.replaceFirst(url, "/$part/")
    }

    /** The smallest size, for a blurred placeholder; null when [url] carries no size. */
    fun tiny(url: String): String? =
        if (SIZE.containsMatchIn(url)) SIZE.replaceFirst(url, "/w${WIDTHS.first()}/") else null
}
