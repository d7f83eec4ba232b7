/*
 * Forwards a VideoChange downstream only when its chatId equals the model's chatId, which is read
 * anew for each value; other changes are dropped.
 */
package com.telronix.ui.browse

import com.telronix.data.VideoChange
import kotlinx.coroutines.flow.FlowCollector

class ChatIdFilterCollector(
    private val downstream: FlowCollector<VideoChange>,
    private val model: MediaListViewModel,
) : FlowCollector<VideoChange> {

    override suspend fun emit(value: VideoChange) {
        if (value.chatId == model.chatId) downstream.emit(value)
    }
}
