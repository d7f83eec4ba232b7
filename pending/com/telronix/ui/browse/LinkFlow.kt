package com.telronix.ui.browse

import com.telronix.data.ChatGate
import com.telronix.data.LinkRules

/**
 * Whether chats may be joined, checked by [LinkRules] once [ChatGate] is ready.
 */
suspend fun mayJoinChats(): Boolean = LinkRules.mayJoin(ChatGate.awaitReady())
