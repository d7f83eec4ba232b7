package com.telronix.i18n

import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The same type under the name the settings screens use. */
typealias Strings = Messages

/** The active messages, for code outside composition. */
val L: Messages get() = Translator.messages

/** A language the program is written in. */
class Lang(val tag: String, val name: String)

/** The languages the program ships, besides the pseudo-locale. */
object Languages {
    val all = listOf(Lang("en", "English"))

    /** The language for [tag], matched on its language part ("en-GB" finds English). */
    fun find(tag: String): Lang? =
        all.firstOrNull { it.tag.equals(tag, ignoreCase = true) }
            ?: all.firstOrNull { it.tag.equals(Locale.forLanguageTag(tag).language, ignoreCase = true) }
}

/** Holds the active language. */
object Translator {
    /** The tag of the generated pseudo-locale, which shows every text accented and bracketed. */
    const val PSEUDO_TAG = "en-XA"

    val english = Messages("en") { it }

    private val pseudo by lazy { Messages(PSEUDO_TAG, ::pseudoOf) }

    /** The pseudo-locale is offered, so untranslated or clipped texts show in the window. */
    val pseudoEnabled: Boolean = true

    private val current = MutableStateFlow(english)

    /** The active messages; a language change emits the new table. */
    val active: StateFlow<Messages> = current.asStateFlow()

    val messages: Messages get() = current.value

    /** The first of the system's language [tags] the program has, else English. */
    fun systemDefault(tags: List<String>): String =
        tags.firstOrNull { it.equals(PSEUDO_TAG, ignoreCase = true) || Languages.find(it) != null }
            ?.let { if (it.equals(PSEUDO_TAG, ignoreCase = true)) PSEUDO_TAG else Languages.find(it)!!.tag }
            ?: "en"

    /** Switches to the language [tag]; "" follows the system. */
    fun use(tag: String) {
        val wanted = tag.ifEmpty { systemDefault(listOf(Locale.getDefault().toLanguageTag())) }
        current.value = if (wanted.equals(PSEUDO_TAG, ignoreCase = true)) pseudo else english
    }

    private val FORMAT = Regex("%(\\d+\\$)?[sd]")
    private const val PLAIN = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private const val ACCENTED = "åƀçđéƒğĥîĵķļɱñöþǫŕšţûṽŵẋýžÅƁÇĐÉƑĞĤÎĴĶĻṀÑÖÞǪŔŠŢÛṼŴẊÝŽ"

    /** English with each letter accented, bracketed and a third longer; format codes stay. */
    private fun pseudoOf(text: String): String {
        val out = StringBuilder("[")
        var at = 0
        for (code in FORMAT.findAll(text)) {
            accent(text.substring(at, code.range.first), out)
            out.append(code.value)
            at = code.range.last + 1
        }
        accent(text.substring(at), out)
        repeat(text.length / 3) { out.append('~') }
        return out.append(']').toString()
    }

    private fun accent(part: String, out: StringBuilder) {
        for (c in part) out.append(PLAIN.indexOf(c).let { if (it < 0) c else ACCENTED[it] })
    }
}
