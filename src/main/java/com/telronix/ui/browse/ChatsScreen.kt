/*
 * Composes the chats page from `ChatListViewModel`'s flows. The header holds the sort toggle, chat
 * chooser and settings. A scrolling chip row holds one chip per tab filter, then one per folder
 * from `Td.folders`. The body renders each `UiState` case, with the chat rows in a lazy list
 * closed by a paging foot. Taps go back to the model's setters, and `LoadMoreAhead` asks for the
 * next page as the list end nears.
 */
package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatBrief
import com.telronix.data.ChatSummary
import com.telronix.data.SettingsStore
import com.telronix.data.Td
import com.telronix.ui.components.ChooseChatsButton
import com.telronix.ui.components.EmptyArt
import com.telronix.ui.components.LoadMoreAhead
import com.telronix.ui.components.PageFoot
import com.telronix.ui.components.UiState
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone

/**
 * The chats page: the user's chats through [model], with the filter and folder chips and the
 * sort; a chat opens its page.
 */
@Composable
fun ChatsScreen(
    model: ChatListViewModel,
    settings: SettingsStore,
    onOpenChat: (ChatSummary) -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val s = LocalStrings.current
    val state by model.state.collectAsState()
    val filter by model.filter.collectAsState()
    val sort by model.sort.collectAsState()
    val folder by model.folder.collectAsState()
    val paging by model.paging.collectAsState()
    val folders by Td.folders.collectAsState()
    // Starred chat ids, empty until the settings flow emits.
    val starred by remember(settings) { settings.favorites }.collectAsState(emptySet())
    // Held outside the Content branch so `LoadMoreAhead` below can always read it.
    val listState = rememberLazyListState()
    Column(modifier.fillMaxSize().background(Tone.background).padding(horizontal = 32.dp, vertical = 20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(s.navChats, Modifier.weight(1f), color = Tone.text, style = MaterialTheme.typography.headlineMedium)
            // Flips between the two sorts; the button shows the current one's icon and label.
            TextButton(onClick = { model.setSort(sort.toggled) }) {
                Icon(sort.icon, contentDescription = null)
                Text(sort.label, Modifier.padding(start = 6.dp))
            }
            ChooseChatsButton()
            TextButton(onClick = onOpenSettings) { Text(s.settingsTitle) }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A filter chip is shown as chosen only while no folder is open, since a folder
            // replaces the filter.
            ChatFilter.entries.map { ChatPageChip.Filter(it) }.forEach { chip ->
                CopyChip(chip.label, folder == null && filter == chip.filter, { model.setFilter(chip.filter) })
            }
            // One chip per folder, matched to the open folder by equality of the folder values.
            folders.map { ChatPageChip.Folder(BrowseSection.Folder(it.id, it.name), it.iconName) }.forEach { chip ->
                CopyChip(chip.label, folder == chip.folder, { model.setFolder(chip.folder) })
            }
        }
        when (val shown = state) {
            is UiState.Loading -> Text(shown.label, Modifier.padding(24.dp), color = Tone.muted)
            is UiState.Error -> PageFoot(loading = false, failure = shown.message, onRetry = model::refresh) {}
            is UiState.Empty -> Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                EmptyArt(shown.picture)
                Text(shown.message, Modifier.padding(top = 12.dp), color = Tone.muted)
            }
            is UiState.Content -> LazyColumn(Modifier.weight(1f).widthIn(max = 760.dp).fillMaxWidth(), state = listState) {
                // Keyed by chat id, so rows keep their identity when the order or filter changes.
                items(shown.value, key = { it.id }) { chat ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpenChat(chat) }.padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ChatAvatar(ChatBrief.of(chat), 44.dp)
                        // A blank title falls back to a text built from the chat id.
                        Text(
                            chat.title.ifBlank { s.chatsUntitled(chat.id) }, Modifier.weight(1f),
                            color = Tone.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        if (chat.id in starred) Icon(TmIcons.star, s.browseFavourite, Modifier.size(16.dp), tint = Tone.accent)
                        // The unread badge appears only for a count above zero.
                        if (chat.unreadCount > 0) Box(Modifier.background(Tone.surface, MaterialTheme.shapes.small).padding(horizontal = 6.dp)) {
                            Text(s.formatter.number(chat.unreadCount), color = Tone.muted, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                // The last list item shows paging progress or failure, with the next page as its
                // retry.
                item(key = "foot") { PageFoot(paging.loading, paging.failure, model::loadMoreChats) {} }
            }
        }
    }
    // Paging is asked for only while more chats are expected and none are loading.
    LoadMoreAhead(listState, paging.more && !paging.loading, onLoadMore = model::loadMoreChats)
}
