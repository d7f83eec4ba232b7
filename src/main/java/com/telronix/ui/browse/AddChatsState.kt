package com.telronix.ui.browse

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Whether Add Chats is open. */
object AddChatsState {
    /**
     * Backed by Compose state, so readers recompose when it changes. It starts closed.
     */
    var open by mutableStateOf(false)
}
