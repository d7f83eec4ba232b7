package com.telronix.ui.browse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.telronix.data.AddedChoice
import com.telronix.data.AddedMode
import com.telronix.data.ChatGate
import com.telronix.data.ChatPicking
import com.telronix.data.KidsLock
import com.telronix.data.SettingsStore
import com.telronix.data.Td
import com.telronix.i18n.Messages
import com.telronix.i18n.Strings

private fun bandLabel(band: ChatPicking.Band, s: Messages): String? = when (band) {
    // The Saved band gets no heading.
    ChatPicking.Band.Saved -> null
    ChatPicking.Band.Recommended -> s.pickerBandRecommended
    ChatPicking.Band.Starred -> s.pickerBandStarred
    ChatPicking.Band.Chats -> s.browseFilterAllChats
    ChatPicking.Band.Archived -> s.browseFilterArchived
    ChatPicking.Band.Gone -> s.pickerBandGone
}

/** The picker's total line: no chats, chats only, or chats with a finished or still-counting video total. */
private fun totalLine(total: ChatPicking.Total, s: Messages): String = when {
    // Checked first, so a picker with no chats shows the empty line even when video counts exist.
    total.chats == 0 -> s.pickerTotalNone
    // No chat has been counted yet, so only the chat number is shown, without a video total.
    total.counted == 0 -> s.pickerTotal(total.chats)
    // The video total is final only once the total is whole; until then the counting line shows
    // the running number.
    total.whole -> s.pickerTotalVideos(total.chats, s.formatter.number(total.videos))
    else -> s.pickerTotalCounting(total.chats, s.formatter.number(total.videos))
}

/**
 * The add-chats step, fed by the chat list model. [sendLogs] and [searchField] are optional.
 */
@Composable
fun AddChatsFed(
    settings: SettingsStore,
    chatsViewModel: ChatListViewModel,
    model: AddChatsViewModel,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    sendLogs: (@Composable () -> Unit)? = null,
    searchField: (@Composable (text: String, onTextChange: (String) -> Unit, placeholder: String, modifier: Modifier, focusSearch: () -> Unit) -> Unit)? = null,
    required: Boolean = false,
    // Called when leaving the step; defaults to onClose
    onLeave: () -> Unit = onClose,
) {
    val everything by chatsViewModel.everything.collectAsState()
    val paging by chatsViewModel.paging.collectAsState()
    val refreshing by chatsViewModel.refreshing.collectAsState()
    val connected by Td.connected.collectAsState()
    val allowed by ChatGate.allowed.collectAsState()
    // Remembering the flow per settings keeps collection from restarting on every recomposition;
    // favorites read as empty until the first value arrives.
    val starred by remember(settings) { settings.favorites }.collectAsState(emptySet())
    // The picker shows only the chats the kids lock lets through
    val list = remember(everything, allowed) { KidsLock.chats(everything, allowed) }
    // Completeness is judged on the full, unfiltered list
    val listFinished = listComplete(everything, connected, refreshing, paging)
    AddChatsScreen(
        chats = list,
        listFinished = listFinished,
        starred = starred,
        model = model,
        onClose = onClose,
        modifier = modifier,
        paging = paging.partial,
        paginating = paging.loading || refreshing,
        loadMoreChats = remember(chatsViewModel) { chatsViewModel::loadMoreChats },
        loadMoreChatsForBand = remember(chatsViewModel) { chatsViewModel::loadMoreChats },
        sendLogs = sendLogs,
        searchField = searchField,
        required = required,
        onLeave = onLeave,
    )
}

/** Builds the model with live counts and opens it. */
fun newAddChatsViewModel(settings: SettingsStore): AddChatsViewModel =
    AddChatsViewModel(settings, LiveCounts()).apply { open() }

/**
 * Unanswered always reports zero chats, whatever choice.chats holds.
 */
fun chosenChatsDetail(choice: AddedChoice, s: Strings): String = when (choice.mode) {
    AddedMode.Picked -> s.pickerRowDetail(choice.chats.size)
    AddedMode.All -> s.pickerRowDetailAll
    AddedMode.Unanswered -> s.pickerRowDetail(0)
}
