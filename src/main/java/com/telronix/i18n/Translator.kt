package com.telronix.i18n

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The same type under the name the settings screens use. */
typealias Strings = Messages

/** The active messages, for code outside composition. */
val L: Messages get() = Translator.messages

/** Holds the active language. */
object Translator {
    val english = Messages("en") { it }

    private val current = MutableStateFlow(english)

    /** The active messages; a language change emits the new table. */
    val active: StateFlow<Messages> = current.asStateFlow()

    val messages: Messages get() = current.value
}
