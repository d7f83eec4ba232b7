package com.telronix.ui.browse

import com.telronix.data.ChatCountCalls
import com.telronix.data.CountAnswer

/**
 * Video counts through the live [ChatCountCalls], fetched once and kept;
 * answers [CountAnswer.Failed] while none is available.
 */
internal class LiveCounts : ChatCountCalls {
    private var calls: ChatCountCalls? = null

    override suspend fun videoCount(
        chatId: Long,
        localOnly: Boolean,
    ): CountAnswer = (calls ?: AddChatsViewModel.calls()?.also { calls = it })?.videoCount(chatId, localOnly)
        ?: CountAnswer.Failed(null)
}
