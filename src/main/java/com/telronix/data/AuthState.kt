package com.telronix.data

/** Where the sign-in stands, as TDLib reports it. */
sealed class AuthState {
    data object ChooseMethod : AuthState()
    data object Connecting : AuthState()
    data object Ready : AuthState()

    /** Sign in by scanning [link] on a signed-in device; [scanned] once it was confirmed. */
    data class Qr(val link: String, val scanned: Boolean = false) : AuthState()
    data class Phone(val error: String? = null) : AuthState()

    /** A code of [length] went to [phoneNumber] by [delivery]; [next] is how a resend goes. */
    data class Code(
        val phoneNumber: String,
        val delivery: CodeDelivery,
        val length: Int,
        val next: CodeDelivery? = null,
        val timeoutSec: Int = 0,
        val error: String? = null,
    ) : AuthState()
    data class Password(val hint: String = "", val error: String? = null) : AuthState()
    data class PasswordRecovery(val emailPattern: String = "") : AuthState()
    data class EmailAddress(val error: String? = null) : AuthState()
    data class EmailCode(val emailPattern: String = "") : AuthState()
    data class Failed(val message: String) : AuthState()
}

/** How a sign-in code is sent. */
enum class CodeDelivery { TelegramApp, Sms, Call, MissedCall, FlashCall, Fragment, SmsWord, SmsPhrase, Firebase, Unknown }
