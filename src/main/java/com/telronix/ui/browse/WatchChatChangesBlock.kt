package com.telronix.ui.browse

import dev.g000sha256.tdl.TdlClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Collects live TDLib chat updates, one coroutine per update stream, and applies them to the chat list.
 */
internal fun ChatListViewModel.watchChatChangesBlock(client: TdlClient): CoroutineScope.() -> Job = {
    launch { chatTitleChanges(client, this@watchChatChangesBlock) }
    launch { chatPhotoChanges(client, this@watchChatChangesBlock) }
    launch { chatListChanges(client, this@watchChatChangesBlock) }
    launch { client.chatReadInboxUpdates.collect(ChatReadInboxCollector(this@watchChatChangesBlock)) }
    launch {
        // Muted only when the chat overrides the default and muteFor is positive;
        // useDefaultMuteFor true means unmuted whatever muteFor holds. Each stream gets its own
        // launch since collect never returns.
        client.chatNotificationSettingsUpdates.collect { u ->
            edit(u.chatId) { it.copy(muted = !u.notificationSettings.useDefaultMuteFor && u.notificationSettings.muteFor > 0) }
        }
    }
}
