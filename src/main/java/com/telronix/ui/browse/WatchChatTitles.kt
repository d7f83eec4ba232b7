/*
 * Feeds the client's chat title updates into a title collector, and suspends for as long as that
 * stream keeps emitting.
 */
package com.telronix.ui.browse

import dev.g000sha256.tdl.TdlClient

internal class WatchChatTitles(
    private val client: TdlClient,
    private val viewModel: ChatListViewModel,
) {
    suspend operator fun invoke() {
        client.chatTitleUpdates.collect(ChatTitleCollector(viewModel))
    }
}
