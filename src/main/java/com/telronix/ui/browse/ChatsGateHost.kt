package com.telronix.ui.browse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState

import com.telronix.data.AddedChats
import com.telronix.data.ChatGate
import com.telronix.data.ChatSummary
import com.telronix.data.ChatsGate
import com.telronix.data.KidsLock
import com.telronix.data.Td
import com.telronix.ui.components.UiState

import kotlinx.coroutines.delay

/**
 * True only when rows exist, the client is connected, no refresh or page load is running, and no
 * further or partial pages remain. An empty list never counts as complete, so only the timeout
 * unblocks it.
 */
fun listComplete(
    everything: List<ChatSummary>,
    connected: Boolean,
    refreshing: Boolean,
    paging: ChatPaging,
): Boolean =
    everything.isNotEmpty() && connected && !refreshing && !paging.loading && !paging.more && !paging.partial

/**
 * Reads the chat list and choice states feeding [ChatsGate] and returns its
 * decision. The 8s `waitedOut` guard gives up on full decidability if the list
 * never completes, so the host never sits stuck.
 */
@Composable
fun rememberChatsGate(chatsViewModel: ChatListViewModel, setupPending: Boolean): ChatsGate.Move {
    val choice by AddedChats.choice.collectAsState()
    val loaded by AddedChats.loaded.collectAsState()
    val kids by ChatGate.allowed.collectAsState()
    val state by chatsViewModel.state.collectAsState()
    val everything by chatsViewModel.everything.collectAsState()
    val paging by chatsViewModel.paging.collectAsState()
    val refreshing by chatsViewModel.refreshing.collectAsState()
    val connected by Td.connected.collectAsState()
    var waitedOut by remember { mutableStateOf(false) }
    // Keyed on Unit, so the 8s timer starts once when this enters composition and is not restarted
    // by recompositions.
    LaunchedEffect(Unit) {
        delay(8_000)
        waitedOut = true
    }
    // Until the added-chats choice has loaded, the result is always None, even after the timeout.
    if (!loaded) return ChatsGate.Move.None
    // Kid-allowlisted count, recounted only when the list or the allowlist changes.
    val total = remember(everything, kids) {
        KidsLock.chats(everything, kids).size
    }
    // Picks count as complete once the view model shows content or any row has arrived, which can
    // happen before the full list is paged in.
    return ChatsGate.decide(
        mode = choice.mode,
        setupPending = setupPending,
        kidsOn = kids != null,
        picksComplete = state is UiState.Content || everything.isNotEmpty(),
        listComplete = listComplete(everything, connected, refreshing, paging),
        total = total,
        waitedOut = waitedOut,
    )
}
