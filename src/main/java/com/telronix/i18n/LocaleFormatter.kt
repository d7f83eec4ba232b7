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
}
