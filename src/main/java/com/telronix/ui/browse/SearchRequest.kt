package com.telronix.ui.browse

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Carries an in-tab search across the navigation to the screen it was asked of.
object SearchRequest {

    private val _pending = MutableStateFlow<String?>(null)
    val pending: StateFlow<String?> = _pending.asStateFlow()

    fun ask(text: String) {
        // Blank text is ignored and leaves any earlier pending search in place; stored text is
        // trimmed.
        if (text.isNotBlank()) _pending.value = text.trim()
    }

    // Hands the pending search over once and clears it.
    fun take(): String? = _pending.value.also { _pending.value = null }
}
