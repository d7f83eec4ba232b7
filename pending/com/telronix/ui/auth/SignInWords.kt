package com.telronix.ui.auth

import com.telronix.data.AuthState
import com.telronix.data.CodeDelivery
import com.telronix.i18n.L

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
