package com.telronix.i18n

import java.text.NumberFormat
import java.util.Locale

/** Numbers, sizes, durations and dates written the way [locale] writes them. */
class LocaleFormatter(private val locale: Locale) {
    private val numbers = NumberFormat.getIntegerInstance(locale)
    private val decimals = NumberFormat.getNumberInstance(locale).apply { maximumFractionDigits = 1 }

    fun number(n: Int): String = numbers.format(n)

    /** A byte count in the largest unit that keeps it at least 1, e.g. "1.5 GB". */
    fun bytes(bytes: Long): String {
        val units = listOf("B", "KB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        var unit = 0
        while (value >= 1000 && unit < units.lastIndex) {
            value /= 1000
            unit++
        }
        return "${if (unit == 0) numbers.format(bytes) else decimals.format(value)} ${units[unit]}"
    }

    fun size(bytes: Long): String = bytes(bytes)

    /** The sizes from [min] to [max], e.g. "700 MB – 1.4 GB"; one size when they meet, "" when none is known. */
    fun sizeSpan(min: Long, max: Long): String = when {
        max <= 0 -> ""
        min <= 0 || bytes(min) == bytes(max) -> bytes(max)
        else -> "${bytes(min)} – ${bytes(max)}"
    }

    /** A number with one decimal, e.g. "7.4". */
    fun decimal(value: Double): String = decimals.format(value)

    /** A size bound, e.g. "2 GB". */
    fun sizeLimit(bytes: Long): String = bytes(bytes)

    /** A length, e.g. "1:02:03" or "4:05". */
    fun duration(seconds: Int): String = duration(seconds.toLong())

    fun duration(seconds: Long): String {
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) String.format(locale, "%d:%02d:%02d", h, m, s) else String.format(locale, "%d:%02d", m, s)
    }

    /** A day, e.g. "15 Dec 2026". */
    fun date(epochMs: Long): String =
        java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, locale).format(java.util.Date(epochMs))
}
