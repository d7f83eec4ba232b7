package com.telronix.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import com.telronix.data.Country
import com.telronix.data.PhoneCountries
import com.telronix.data.Td
import kotlinx.coroutines.delay

/** Seconds left of a countdown that ticks down once a second until it reaches zero. */
@Composable
fun rememberCountdown(seconds: Int, key: Any?): Int {
    // Keyed to `key` and `seconds` so each fresh key restarts the countdown at `seconds`.
    val left = androidx.compose.runtime.saveable.rememberSaveable(key, seconds) {
        androidx.compose.runtime.mutableIntStateOf(
            seconds,
        )
    }
    // Keyed on the count too, so each decrement relaunches the effect for the next tick; at zero
    // it does nothing and the countdown stops.
    androidx.compose.runtime.LaunchedEffect(key, left.intValue) {
        if (left.intValue > 0) {
            delay(1_000)
            left.intValue = left.intValue - 1
        }
    }
    return left.intValue
}

/**
 * The pattern for the phone number from the country's dial code and the digits typed, or null
 * while it loads or when formatting fails.
 */
@Composable
fun rememberPhonePattern(dial: String, national: String): String? {
    // Only the first PATTERN_PREFIX digits are keys, so typing past them keeps the pattern worked
    // out from the earlier text.
    val pattern by androidx.compose.runtime.produceState<String?>(
        null,
        dial,
        national.take(PATTERN_PREFIX),
    ) {
        value = runCatching { Td.formatPhone(dial, national) }.getOrNull()
    }
    return pattern
}

/**
 * Derives the matched [Country] and the live pattern of an international number from the raw
 * field text.
 */
@Composable
fun rememberInternational(raw: String, countries: List<Country>): Pair<Country?, String?> {
    val split = PhoneCountries.splitInternational(raw, countries)
    val country = split?.let { PhoneCountries.byDialCode(countries, it.first) }
    // With no split, empty strings are passed rather than skipping the call.
    val s = split?.first.orEmpty()
    val s1 = split?.second.orEmpty()
    val pattern = rememberPhonePattern(s, s1)
    return country to pattern
}

private const val PATTERN_PREFIX = 4

private const val MAX_INTERNATIONAL_DIGITS = 15

fun keepInternational(raw: String): String {
    // Nothing but a leading + sign and the digits survive, capped at MAX_INTERNATIONAL_DIGITS.
    val trimmed = raw.trim()
    val digits = PhoneRules.digits(trimmed)
    // `00` is an international prefix that may be typed instead of `+`.
    val body =
        if (trimmed.startsWith('+') || !digits.startsWith("00")) {
            digits
        } else {
            digits.removePrefix("00")
        }
    // The result always starts with +, so blank input gives "+"; "0044 20" gives "+4420".
    return "+" + body.take(MAX_INTERNATIONAL_DIGITS)
}
