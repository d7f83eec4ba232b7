/*
 * Saves the given chat summaries as a snapshot in the settings store when invoked, and discards
 * any failure.
 */
package com.telronix.ui.browse

import com.telronix.data.ChatSummary
import com.telronix.data.SettingsStore

private class RememberSnapshot(
    private val store: SettingsStore,
    private val chats: List<ChatSummary>,
) {
    suspend operator fun invoke() {
        runCatching { store.saveChatSnapshot(chats) }
    }
}
