package com.telronix.ui.browse

import androidx.compose.runtime.MutableState
import com.telronix.data.Series

/**
 * A hoisted [Series] whose identity survives process death.
 *
 * A [Series] is chat-derived, so it cannot be rebuilt from its identity; the open modal would die with
 * the process. Persist only that identity (the group key and chat id) in a rememberSaveable *token*,
 * then re-derive the [Series] through a lookup. The token can restore before the series is findable, so
 * [series] reads the locally-held object when present and otherwise resolves the token through the lookup.
 *
 * Holds no state of its own; the remember wiring lives in [rememberOpenSeries].
 */
class OpenSeries(
    private val token: MutableState<String?>,
    private val held: MutableState<Series?>,
    private val found: () -> Series?,
) {

    /** The locally-held series, else the one re-derived from the persisted token (null when closed). */
    val series: Series? get() = held.value ?: found()

    /** Open [series] and persist (or clear, when null) its identity. */
    fun open(series: Series?) {
        held.value = series
        // The token is "chatId:key", e.g. chat 42 with key "a:b" gives "42:a:b"; parse splits at
        // the first colon, so a colon inside the key survives.
        token.value = series?.let { tokenOf(it.key, it.cover.chatId) }
    }

    companion object {
        /** The persisted identity: the group [key] and the [chatId] that scopes it. */
        fun tokenOf(key: String, chatId: Long): String = "$chatId:$key"

        /** Invert [tokenOf], or null for a malformed token. */
        fun parse(token: String): Pair<String, Long>? {
            val at = token.indexOf(':')
            // Rejects a token with no colon (index -1) or an empty chat part (index 0).
            if (at <= 0) return null
            // A negative chat id such as "-5:x" still parses, since the split is at index 2.
            val chat = token.substring(0, at).toLongOrNull() ?: return null
            return token.substring(at + 1) to chat
        }
    }
}
