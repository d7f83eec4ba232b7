package com.telronix.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * A text field's value held apart from the string it edits: edits go out through [edit], and the
 * source copy comes back through [sync].
 */
class HeldText(initial: String) {
    var value by mutableStateOf(TextFieldValue(initial, TextRange(initial.length)))
        private set

    private var justEdited = false

    /** Whether the latest sync adopted a copy that did not come from this field's own last edit. */
    var externalChange = false
        private set

    /**
     * Picks up the source text, keeping the caret near its place after an own edit and parking it at
     * the end otherwise.
     */
    fun sync(text: String) {
        // The flag covers only the next sync. It is cleared before comparing so that a stale own
        // edit cannot hide a later outside change.
        val edited = justEdited
        justEdited = false
        if (text == value.text) {
            // Already in step with the source.
            externalChange = false
            return
        }
        // A differing copy not preceded by an own edit came from elsewhere.
        externalChange = !edited
        // After an own edit, pull the caret back by however much the text shrank.
        val caret = if (edited) {
            (value.selection.end - (value.text.length - text.length).coerceAtLeast(0))
                .coerceIn(0, text.length)
        } else {
            text.length
        }
        value = TextFieldValue(text, TextRange(caret))
    }

    /** Applies one edit, forwarding the text to [onText] only when it changed. */
    fun edit(next: TextFieldValue, onText: (String) -> Unit) {
        if (next.text != value.text) {
            value = next
            justEdited = true
            onText(next.text)
        } else {
            // A selection or composition change is kept but not forwarded, because the text is the
            // same.
            value = next
        }
    }
}

@Composable
fun rememberHeldText(text: String): HeldText {
    val held = remember { HeldText(text) }
    // Runs on every recomposition, so each new source string passes through sync.
    held.sync(text)
    return held
}
