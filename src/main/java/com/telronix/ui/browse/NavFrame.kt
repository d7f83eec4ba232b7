package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatSummary
import com.telronix.data.MediaItem
import com.telronix.data.SettingsStore
import com.telronix.data.Td
import com.telronix.data.WatchedStore
import com.telronix.ui.components.BrandLoaderHandOff
import com.telronix.ui.components.EmptyArt
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The navigation frame: Search, then the groups down the side (Home, History and Downloads; Chats;
 * the chat folders) with Settings at their foot, and the picked entry's page beside them. The picked section
 * is kept in the settings, so a restart opens it again.
 */
@Composable
fun NavFrame(
    settings: SettingsStore,
    chats: ChatListViewModel,
    home: HomeViewModel,
    search: GlobalSearchViewModel,
    watched: WatchedStore,
    onOpenChat: (ChatSummary) -> Unit,
    onOpenItem: (MediaItem) -> Unit,
    onPlay: (MediaItem) -> Unit,
    onOpenSettings: () -> Unit,
) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    val saved by remember(settings) { settings.browseSection }.collectAsState(UNREAD)
    var picked by remember { mutableStateOf<NavEntry?>(null) }
    if (saved == UNREAD) return
    val homeEntry = NavEntry.Section(BrowseSection.of(BrowseTab.Home))
    val current = picked ?: NavEntry.Search.takeIf { saved == SEARCH } ?: NavEntry.Downloads.takeIf { saved == DOWNLOADS } ?: BrowseSection.decode(saved)?.let(NavEntry::Section) ?: homeEntry
    val folders by Td.folders.collectAsState()
    val groups = listOf(
        NavGroupEntries(NavGroup.Watch, listOf(homeEntry, NavEntry.Section(BrowseSection.of(BrowseTab.History)), NavEntry.Downloads)),
        NavGroupEntries(NavGroup.Chats, listOf(NavEntry.Section(BrowseSection.of(BrowseTab.Chats)))),
        NavGroupEntries(NavGroup.Folders, folders.map { NavEntry.Section(BrowseSection.Folder(it.id, it.name)) }),
    ).filter { it.entries.isNotEmpty() }
    val open by NavGroupState.open.collectAsState()
    val holder = NavGroupsHolder(open, groups.firstOrNull { current in it.entries }?.group)
    val section = (current as? NavEntry.Section)?.section
    Box {
        Row(Modifier.fillMaxSize().background(Tone.background)) {
            Column(Modifier.width(RAIL_WIDTH).fillMaxHeight().background(Tone.surface).padding(12.dp)) {
                RailEntry(TmIcons.search, s.commonSearch, current == NavEntry.Search) { picked = NavEntry.Search; scope.launch { settings.setBrowseSection(SEARCH) } }
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    for ((group, entries) in groups) {
                        if (group.headed) {
                            val toggles = holder.canToggle(group)
                            Row(
                                Modifier.fillMaxWidth().clickable(enabled = toggles) { holder.toggle(group) }.padding(start = 12.dp, top = 16.dp, bottom = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(group.label, Modifier.weight(1f), color = Tone.muted, style = MaterialTheme.typography.labelLarge)
                                if (toggles) Icon(if (holder.isOpen(group)) TmIcons.chevronUp else TmIcons.chevronDown, null, Modifier.size(16.dp), tint = Tone.muted)
                            }
                        }
                        if (holder.isOpen(group)) entries.forEach { entry ->
                            val (icon, label) = when (entry) {
                                is NavEntry.Section -> entry.section.icon to entry.section.label
                                NavEntry.Downloads -> TmIcons.download to s.navDownloads
                                NavEntry.Search -> TmIcons.search to s.commonSearch
                            }
                            RailEntry(icon, label, entry == current) {
                                picked = entry
                                scope.launch { settings.setBrowseSection(if (entry is NavEntry.Section) BrowseSection.encode(entry.section) else DOWNLOADS) }
                            }
                        }
                    }
                }
                RailEntry(TmIcons.settings, s.settingsTitle, false, onOpenSettings)
            }
            when {
                current == NavEntry.Search -> SearchScreen(search, settings, watched, onOpenItem, onOpenChat)
                section?.isHome == true -> HomeScreen(home, chats, settings, watched, onOpenItem, onPlay, onOpenChat = { id -> chats.everything.value.find { it.id == id }?.let(onOpenChat) })
                section?.isChats == true || section is BrowseSection.Folder -> {
                    LaunchedEffect(section) {
                        if (section is BrowseSection.Folder) chats.setFolder(section)
                        else if (chats.folder.value != null) chats.setFilter(ChatFilter.All)
                    }
                    ChatsScreen(chats, settings, onOpenChat, onOpenSettings)
                }
                current == NavEntry.Downloads -> DownloadsScreen(settings, onPlay)
                section?.listsVideos == true -> HistoryScreen(watched, settings, remember(chats) { chats.everything }.collectAsState().value.associate { it.id to it.title }, onOpenItem)
                // Downloads shows what it is until its page joins.
                else -> Column(Modifier.fillMaxSize().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    EmptyArt(section?.icon ?: TmIcons.download)
                    Text(section?.heading ?: s.navDownloads, Modifier.padding(top = 16.dp), color = Tone.text, style = MaterialTheme.typography.headlineSmall)
                    Text(section?.blurb ?: s.navDownloadsBlurb, color = Tone.muted)
                }
            }
        }
        // The brand loader stays over Home until its first paint, for at most HOLD_MAX_MS.
        if (section?.isHome == true) {
            var holding by remember { mutableStateOf(!HomeFirstPaint.ready) }
            LaunchedEffect(Unit) { delay(HomeFirstPaint.HOLD_MAX_MS); holding = false }
            BrandLoaderHandOff(if (holding && !HomeFirstPaint.ready) s.loaderStarting else null)
        }
    }
}

@Composable
private fun RailEntry(icon: ImageVector, label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RAIL_SHAPE).background(if (selected) Tone.accent.copy(alpha = 0.18f) else Tone.surface)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = if (selected) Tone.accent else Tone.muted)
        Text(label, color = Tone.text, maxLines = 1)
    }
    Spacer(Modifier.size(2.dp))
}

private const val UNREAD = "\u0000"
private const val SEARCH = "search"
private const val DOWNLOADS = "downloads"
private val RAIL_WIDTH = 232.dp
private val RAIL_SHAPE = RoundedCornerShape(10.dp)
