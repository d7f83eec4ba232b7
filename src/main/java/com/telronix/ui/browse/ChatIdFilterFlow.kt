/*
 * Wraps an upstream VideoChange flow so that each collection receives only changes for the model's
 * chatId, by routing values through ChatIdFilterCollector.
 */
package com.telronix.ui.browse

import com.telronix.data.VideoChange
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatIdFilterFlow(
    private val upstream: Flow<VideoChange>,
    private val model: MediaListViewModel,
) : Flow<VideoChange> {

    override suspend fun collect(collector: FlowCollector<VideoChange>) {
        upstream.collect(ChatIdFilterCollector(collector, model))
    }
}
