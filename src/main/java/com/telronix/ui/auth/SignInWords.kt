package com.telronix.ui.auth

import com.telronix.data.AuthState
import com.telronix.data.CodeDelivery
import com.telronix.i18n.L
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import com.telronix.data.Country
import com.telronix.data.PhoneCountries
import com.telronix.data.Td
import kotlinx.coroutines.delay

/**
 * The words that tell someone how to get, and send, the code — kept as data so
 * the rules that pick them have no Compose in them.
 */
object SignInWords {

    /** The title copy for where the code was sent. */
    fun codeBlurb(state: AuthState.Code): String = when (state.delivery) {
        CodeDelivery.TelegramApp -> L.loginDeliveryApp
        // Routes that reach a specific phone show the number; app, missed call, fragment and
        // word/phrase routes do not.
        CodeDelivery.Sms -> L.loginDeliverySms(state.phoneNumber)
        CodeDelivery.Call -> L.loginDeliveryCall(state.phoneNumber)
        CodeDelivery.MissedCall -> L.loginDeliveryMissedCall
        CodeDelivery.FlashCall -> L.loginDeliveryFlashCall(state.phoneNumber)
        CodeDelivery.Fragment -> L.loginDeliveryFragment
        CodeDelivery.SmsWord -> L.loginDeliveryWord
        CodeDelivery.SmsPhrase -> L.loginDeliveryPhrase
        CodeDelivery.Firebase -> L.loginDeliveryFirebase(state.phoneNumber)
        CodeDelivery.Unknown -> L.loginDeliveryUnknown(state.phoneNumber)
    }

    /** The label for sending the code again by the given route. */
    fun resendLabel(next: CodeDelivery?): String = when (next) {
        // A null next route, and Firebase or Unknown, fall through to the generic resend label.
        CodeDelivery.TelegramApp -> L.loginResendApp
        // All SMS variants share one label, as do all call-based routes below.
        CodeDelivery.Sms, CodeDelivery.SmsWord, CodeDelivery.SmsPhrase -> L.loginResendSms
        CodeDelivery.Call, CodeDelivery.MissedCall, CodeDelivery.FlashCall -> L.loginResendCall
        CodeDelivery.Fragment -> L.loginResendFragment
        else -> L.loginResendAgain
    }

    /** Whether the code for this delivery is entered as digits. */
    fun isDigits(delivery: CodeDelivery): Boolean = when (delivery) {
        // Only these four return false; Firebase, Unknown and every other route count as digits.
        CodeDelivery.MissedCall, CodeDelivery.FlashCall,
        CodeDelivery.SmsWord, CodeDelivery.SmsPhrase -> false
        else -> true
    }

    /** The code length used when the reported one is out of range, and the longest accepted. */
    const val DEFAULT_CODE_LENGTH = 5
    /**
     * A reported length of 0, a negative one or one above 8 falls back to 5. For example, 12 gives
     * 5 and 6 stays 6.
     */
    const val MAX_CODE_LENGTH = 8

    /** The code's length when it lies in 1..[MAX_CODE_LENGTH], else [DEFAULT_CODE_LENGTH]. */
    fun codeLength(state: AuthState.Code): Int = state.length
        .takeIf { it in 1..MAX_CODE_LENGTH } ?: DEFAULT_CODE_LENGTH

    /** A seconds count as m:ss. */
    fun clock(seconds: Int): String = "${seconds / 60}:" + (seconds % 60).toString().padStart(2, '0')
}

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
    val dial = split?.first.orEmpty()
    val national = split?.second.orEmpty()
    val pattern = rememberPhonePattern(dial, national)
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
