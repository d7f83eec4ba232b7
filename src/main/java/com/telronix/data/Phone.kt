package com.telronix.data

import dev.g000sha256.tdl.dto.Countries

/** A country the service signs in from, with the calling codes it owns (digits, no "+"). */
data class Country(
    val iso: String,
    val name: String,
    val flag: String,
    val dialCode: String,
    val dialCodes: List<String>,
)

/** Lookups in the service's country table. */
object PhoneCountries {
    /** E.164 calling codes are one to three digits; a few shared codes are written with four. */
    private const val LONGEST_DIAL = 4

    fun byIso(countries: List<Country>, iso: String): Country? =
        if (iso.isEmpty()) null else countries.firstOrNull { it.iso.equals(iso, ignoreCase = true) }

    fun byDialCode(countries: List<Country>, dial: String): Country? =
        countries.firstOrNull { it.dialCode == dial } ?: countries.firstOrNull { dial in it.dialCodes }

    /** Whether [country] answers a search: by name, by ISO code, or by calling code. */
    fun matches(country: Country, query: String): Boolean {
        val q = query.trim()
        if (q.isEmpty()) return true
        val digits = q.filter(Char::isDigit)
        return country.name.contains(q, ignoreCase = true) ||
            country.iso.equals(q, ignoreCase = true) ||
            (digits.isNotEmpty() && digits.length == q.trimStart('+').length &&
                country.dialCodes.any { it.startsWith(digits) })
    }

    /**
     * A number written internationally ("+4420…") split into the calling code some country owns
     * and the rest; digits without the "+" are a national number, not split.
     */
    fun splitInternational(written: String, countries: List<Country>): Pair<String, String>? {
        if (!written.trimStart().startsWith('+')) return null
        val digits = written.filter(Char::isDigit)
        for (length in 1..minOf(LONGEST_DIAL, digits.length)) {
            val dial = digits.take(length)
            if (countries.any { dial in it.dialCodes }) return dial to digits.drop(length)
        }
        return null
    }
}

/** The service's country table, hidden countries left out, by name. */
fun PhoneCountries.from(countries: Countries): List<Country> =
    countries.countries.filter { !it.isHidden && it.callingCodes.isNotEmpty() }.map {
        val iso = it.countryCode.uppercase()
        Country(iso, it.name, flagOf(iso), it.callingCodes.first(), it.callingCodes.toList())
    }.sortedBy { it.name }

/** The flag emoji of a two-letter region: its letters as regional indicator symbols. */
private fun flagOf(iso: String): String =
    if (iso.length != 2 || !iso.all { it in 'A'..'Z' }) ""
    else iso.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")

/**
 * Phone numbers laid out by a pattern such as "7700 ------", where digits and '-' are the places
 * for digits and anything else a separator. Only digits are stored; separators are shown.
 */
object PhoneFormat {
    /** [digits] in [pattern]'s shape; digits past the pattern follow plainly. */
    fun format(digits: String, pattern: String?): String {
        if (pattern.isNullOrEmpty()) return digits
        val out = StringBuilder()
        var next = 0
        for (place in pattern) {
            if (next == digits.length) break
            if (place.isDigit() || place == '-') out.append(digits[next++]) else out.append(place)
        }
        return out.append(digits, next, digits.length).toString()
    }

    /** "+dial national" for a written international number, the national part in [pattern]'s shape. */
    fun formatInternational(digits: String, countries: List<Country>, pattern: String?): String {
        val (dial, national) = PhoneCountries.splitInternational(digits, countries) ?: return digits
        val plus = if (digits.startsWith('+')) "+" else ""
        return if (national.isEmpty()) "$plus$dial" else "$plus$dial ${format(national, pattern)}"
    }

    /** Where in [formatted] the caret goes after [rawOffset] stored characters. */
    fun toFormatted(rawOffset: Int, formatted: String): Int {
        var seen = 0
        formatted.forEachIndexed { i, c ->
            if (seen == rawOffset) return i
            if (isStored(c)) seen++
        }
        return formatted.length
    }

    /** How many stored characters lie before [formattedOffset] in [formatted]. */
    fun toRaw(formattedOffset: Int, formatted: String): Int =
        formatted.take(formattedOffset.coerceIn(0, formatted.length)).count(::isStored)

    private fun isStored(c: Char) = c.isDigit() || c == '+'
}
