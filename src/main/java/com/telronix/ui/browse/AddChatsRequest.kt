package com.telronix.ui.browse

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-scoped one-shot signal ("open the add-chats sheet").
 */
object AddChatsRequest {
    private val _pending = MutableStateFlow(false)
    val pending: StateFlow<Boolean> = _pending.asStateFlow()

    /**
     * Repeated calls before take() count as one request, since the flag only holds true or false.
     */
    fun ask() { _pending.value = true }

    /**
     * Consume the request: returns whether one was pending. Cleared
     * unconditionally.
     */
    fun take(): Boolean {
        val was = _pending.value
        _pending.value = false
        return was
    }
}
