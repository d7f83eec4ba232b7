package com.telronix.ui.auth

import androidx.compose.ui.graphics.ImageBitmap

/** A scannable QR code for [text], as an image ready to draw. */
object QrCode {
    /** Quiet zone, in modules, around the code. */
    private const val MARGIN = 1

    /**
     * The code drawn at roughly [sizePx] edge, or `null` when the text can't
     * be encoded or drawing fails.
     */
    fun render(text: String, sizePx: Int): ImageBitmap? = runCatching {
        // A null from encode ends the render with null, the same result as a thrown failure.
        val code = com.telronix.data.QrCode.encode(text, com.telronix.data.QrCode.Ecc.Medium)
            ?: return@runCatching null
        // The quiet zone is added on both sides, so a 21-module code becomes 23 modules across.
        val modules = code.size + 2 * MARGIN
        // Whole-number blocks keep every module the same width after scaling.
        val block = (sizePx / modules).coerceAtLeast(1)
        // The image can come out smaller than asked: 300 px over 23 modules gives 13 px blocks and
        // a 299 px side.
        val side = modules * block
        val colours = IntArray(side * side) { WHITE }
        for (y in 0 until code.size) for (x in 0 until code.size) {
            // Only set modules are painted black; the rest keep the white fill.
            if (!code[x, y]) continue
            val left = (x + MARGIN) * block
            val top = (y + MARGIN) * block
            for (dy in 0 until block) {
                val row = (top + dy) * side
                for (dx in 0 until block) colours[row + left + dx] = BLACK
            }
        }
        opaqueImage(colours, side, side)
    }.getOrNull()

    // A QR code is dark modules on a light field, whatever theme is showing.
    private const val BLACK = 0xFF000000.toInt()
    private const val WHITE = 0xFFFFFFFF.toInt()
}
