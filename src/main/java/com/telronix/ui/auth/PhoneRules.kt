package com.telronix.ui.auth

import com.telronix.data.Country
import com.telronix.data.PhoneCountries

/**
 * Pure number logic. National digits are authoritative; separators are
 * derived, never stored.
 */
object PhoneRules {
    /** E.164 ceiling: dial code and national digits together. */
    const val MAX_DIGITS = 15

    /** Shortest number worth a request. */
    const val MIN_DIGITS = 7

    /** Prefixes that keep a significant leading zero. */
    private val KEEPS_ZERO = setOf("39", "378", "225", "241", "242")

    /** Codes where one country's usual position is the default switcher entry. */
    private val USUAL = mapOf(
        "1" to "US", "7" to "RU", "44" to "GB", "39" to "IT", "47" to "NO",
        "61" to "AU", "262" to "RE", "290" to "SH", "358" to "FI", "590" to "GP",
        "599" to "CW", "212" to "MA",
    )

    /** The digits only, each normalized to its ASCII form. */
    fun digits(raw: String): String = buildString {
        for (char in raw) {
            // Any Unicode decimal digit counts, so "٣" is stored as '3'. Spaces, dashes and '+'
            // are dropped.
            val value = char.digitToIntOrNull() ?: continue
            append('0' + value)
        }
    }

    /**
     * A raw input that announces itself as international: from the first
     * "+" or digit on, the digits are split into a dial prefix and the
     * remaining national digits.
     */
    fun splitInternational(raw: String, countries: List<Country>): Pair<String, String>? {
        // Text before the first '+' or digit is ignored, so "Tel: +44 20" becomes "+4420". No '+'
        // or digit gives null.
        val start = raw.indexOfFirst { it == '+' || it.digitToIntOrNull() != null }
        if (start < 0) return null
        val lead = raw.substring(start)
        val plus = lead.startsWith('+')
        val all = digits(lead)
        // keep the "+" only when the input actually starts with one
        val written = if (plus) "+$all" else all
        return PhoneCountries.splitInternational(written, countries)
    }

    /** Cleaned national digits: leading zeros dropped unless the dial code is in [KEEPS_ZERO]. */
    fun national(digits: String, dial: String): String {
        val d = if (dial in KEEPS_ZERO) digits else digits.trimStart('0')
        // Clamped so that a dial longer than 15 gives take(0), not a negative count, which take
        // rejects.
        return d.take((MAX_DIGITS - dial.length).coerceAtLeast(0))
    }

    /** Every country owning [dial]. */
    fun candidates(countries: List<Country>, dial: String): List<Country> =
        if (dial.isEmpty()) emptyList() else countries.filter { dial in it.dialCodes }

    /**
     * One country per dial code: the one matching [areaIso], else the one
     * matching [chosenIso], else the code's usual country, else the one
     * whose main dial code is [dial], else the first candidate.
     */
    fun country(
        countries: List<Country>,
        dial: String,
        areaIso: String?,
        chosenIso: String?,
    ): Country? {
        val owners = candidates(countries, dial)
        if (owners.isEmpty()) return null
        // A sole owner is returned without consulting any hint.
        if (owners.size == 1) return owners.first()
        // The area hint outranks the user's chosen country. Both compare case-insensitively, and
        // null or empty hints are skipped.
        owners.firstOrNull { !areaIso.isNullOrEmpty() && it.iso.equals(areaIso, ignoreCase = true) }
            ?.let { return it }
        owners.firstOrNull { !chosenIso.isNullOrEmpty() && it.iso.equals(chosenIso, ignoreCase = true) }
            ?.let { return it }
        owners.firstOrNull { it.iso == USUAL[dial] }?.let { return it }
        return owners.firstOrNull { it.dialCode == dial } ?: owners.first()
    }

    /** The canonical "+CODE national" written form. */
    fun international(raw: String, countries: List<Country>): String {
        val kept = keepInternational(raw)
        // Input that splits into no dial code is returned as kept, uncleaned.
        val (dial, rest) = PhoneCountries.splitInternational(kept, countries) ?: return kept
        return "+$dial${national(rest, dial)}"
    }
}
