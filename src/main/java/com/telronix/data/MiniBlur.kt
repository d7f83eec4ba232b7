/*
 * Shrinks an image so that its longer side is 96 pixels, then blurs it heavily and returns an
 * opaque bitmap built with imageFromPixels. Bilinear sampling fills three float planes, one each
 * for red, green and blue. Each plane then gets three rounds of horizontal and vertical box
 * passes, and all passes share one scratch buffer. The source alpha is dropped.
 */
package com.telronix.data

import androidx.compose.ui.graphics.ImageBitmap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object MiniBlur {
    private const val TARGET = 96
    private const val RADIUS_SHARE = 0.06f

    fun soften(source: ImageBitmap): ImageBitmap {
        val w = source.width
        val h = source.height
        // Empty input is returned unchanged, so a zero divisor in the scale step is never reached.
        if (w <= 0 || h <= 0) return source
        val src = IntArray(w * h)
        source.readPixels(src)

        // Smaller images are enlarged: 1920x1080 gives scale 0.05 and a 96x54 result.
        val scale = TARGET.toFloat() / max(w, h)
        val outW = (w * scale).roundToInt().coerceAtLeast(1)
        val outH = (h * scale).roundToInt().coerceAtLeast(1)
        val r = FloatArray(outW * outH)
        val g = FloatArray(outW * outH)
        val b = FloatArray(outW * outH)
        for (y in 0 until outH) {
            // This maps the output pixel centre back to the source. The clamp keeps y0 and y1
            // inside the image.
            val sy = ((y + 0.5f) / scale - 0.5f).coerceIn(0f, (h - 1).toFloat())
            val y0 = sy.toInt()
            val y1 = min(y0 + 1, h - 1)
            val fy = sy - y0
            for (x in 0 until outW) {
                val sx = ((x + 0.5f) / scale - 0.5f).coerceIn(0f, (w - 1).toFloat())
                val x0 = sx.toInt()
                val x1 = min(x0 + 1, w - 1)
                val fx = sx - x0
                val p00 = src[y0 * w + x0]
                val p10 = src[y0 * w + x1]
                val p01 = src[y1 * w + x0]
                val p11 = src[y1 * w + x1]
                fun ch(shift: Int): Float {
                    val a = ((p00 shr shift) and 0xFF) * (1 - fx) + ((p10 shr shift) and 0xFF) * fx
                    val c = ((p01 shr shift) and 0xFF) * (1 - fx) + ((p11 shr shift) and 0xFF) * fx
                    return a * (1 - fy) + c * fy
                }
                val i = y * outW + x
                r[i] = ch(16)
                g[i] = ch(8)
                b[i] = ch(0)
            }
        }

        // The radius is a share of the longer side: 96 × 0.06 = 5.76, which rounds to 6 and gives
        // a 13-sample window.
        val radius = (max(outW, outH) * RADIUS_SHARE).roundToInt().coerceAtLeast(1)
        // The buffer is sized to the longer side, so it holds one line on either axis.
        val scratch = FloatArray(max(outW, outH))
        for (plane in arrayOf(r, g, b)) {
            repeat(3) {
                boxPass(plane, outW, outH, radius, horizontal = true, scratch = scratch)
                boxPass(plane, outW, outH, radius, horizontal = false, scratch = scratch)
            }
        }

        val out = IntArray(outW * outH)
        for (i in out.indices) {
            // Rounding and clamping turn the averaged floats back into bytes.
            val rr = r[i].roundToInt().coerceIn(0, 255)
            val gg = g[i].roundToInt().coerceIn(0, 255)
            val bb = b[i].roundToInt().coerceIn(0, 255)
            out[i] = (0xFF shl 24) or (rr shl 16) or (gg shl 8) or bb
        }
        return imageFromPixels(out, outW, outH)
    }

    // Running-sum box blur along one axis (edges clamped), one channel, in place.
    private fun boxPass(data: FloatArray, w: Int, h: Int, r: Int, horizontal: Boolean, scratch: FloatArray) {
        val lines = if (horizontal) h else w
        val length = if (horizontal) w else h
        val diameter = 2 * r + 1
        fun sample(line: Int, i: Int): Float {
            val k = i.coerceIn(0, length - 1)
            return if (horizontal) data[line * w + k] else data[k * w + line]
        }
        for (line in 0 until lines) {
            var sum = 0f
            for (i in -r..r) sum += sample(line, i)
            for (i in 0 until length) {
                scratch[i] = sum / diameter
                // The window slides by one: it adds the entering sample and drops the leaving one.
                // Clamped indices repeat the edge pixels.
                sum += sample(line, i + r + 1) - sample(line, i - r)
            }
            for (i in 0 until length) {
                if (horizontal) data[line * w + i] = scratch[i] else data[i * w + line] = scratch[i]
            }
        }
    }
}
