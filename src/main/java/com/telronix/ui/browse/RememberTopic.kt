/*
 * Stores the topic id under the model's current chatId and ignores any failure.
 */
package com.telronix.ui.browse

suspend fun MediaListViewModel.rememberTopic(memory: MediaListViewModel.TopicMemory, id: Int) {
    runCatching { memory.remember(chatId, id) }
}
