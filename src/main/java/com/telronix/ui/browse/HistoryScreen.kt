package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatGate
import com.telronix.data.KidsLock
import com.telronix.data.MediaItem
import com.telronix.data.ResumeRecord
import com.telronix.data.SettingsStore
import com.telronix.data.WatchLaterRecord
import com.telronix.data.WatchedRecord
import com.telronix.data.WatchedStore
import com.telronix.data.recordItem
import com.telronix.ui.components.EmptyArt
import com.telronix.ui.components.ViewingSummary
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.launch

/** History: the viewing summary, then the videos to continue, saved for later and watched, newest first, a tab each; the tab shown is kept. */
@Composable
fun HistoryScreen(watched: WatchedStore, settings: SettingsStore, titles: Map<Long, String>, onOpen: (MediaItem) -> Unit) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    val tab = HistoryTab.decode(remember(settings) { settings.historyTab }.collectAsState(null).value)
    // With the kids lock on, only the allowed chats' records are listed and counted.
    val (resume, later, seen) = rememberShownRecords(watched)
    val records = when (tab) {
        HistoryTab.Continue -> resume.sortedByDescending { it.at }.map { Triple(it.chatId, it.messageId, it.title) }
        HistoryTab.WatchLater -> later.sortedByDescending { it.at }.map { Triple(it.chatId, it.messageId, it.title) }
        HistoryTab.Watched -> seen.sortedByDescending { it.at }.map { Triple(it.chatId, it.messageId, it.title) }
    }
    Column(Modifier.fillMaxSize().background(Tone.background).padding(horizontal = 32.dp, vertical = 20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(s.navHistory, color = Tone.text, style = MaterialTheme.typography.headlineMedium)
        val show = { t: HistoryTab -> scope.launch { settings.setHistoryTab(t.name) }; Unit }
        ViewingSummary(
            resume.size, seen.size, later.size,
            onWatching = { show(HistoryTab.Continue) }, onWatched = { show(HistoryTab.Watched) }, onStarred = { show(HistoryTab.WatchLater) },
            Modifier.widthIn(max = 520.dp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            HistoryTab.entries.forEach { t -> CopyChip(t.label, t == tab, { show(t) }) }
        }
        if (records.isEmpty()) Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            EmptyArt(tab.emptyIcon)
            Text(tab.heading, Modifier.padding(top = 16.dp), color = Tone.text, style = MaterialTheme.typography.titleMedium)
            Text(tab.blurb, color = Tone.muted)
        }
        else LazyVerticalGrid(GridCells.Adaptive(200.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            items(records, key = { (chat, message) -> "$chat:$message" }) { (chat, message, title) ->
                val item = rememberRecordItem(chat, message, recordItem(chat, message, title))
                VideoTile(item, titles[chat], Modifier.clickable { onOpen(item) }, watched = tab == HistoryTab.Watched)
            }
        }
    }
}

/** The records to continue, saved for later and watched; with the kids lock on, only those of the chats it allows. */
@Composable
internal fun rememberShownRecords(watched: WatchedStore): Triple<List<ResumeRecord>, List<WatchLaterRecord>, List<WatchedRecord>> {
    val allowed by ChatGate.allowed.collectAsState()
    val resume by remember(watched) { watched.resume }.collectAsState(emptyList())
    val later by remember(watched) { watched.watchLater.records }.collectAsState(emptyList())
    val seen by remember(watched) { watched.watched }.collectAsState(emptyList())
    return remember(resume, later, seen, allowed) {
        Triple(resume.filter { KidsLock.allows(allowed, it.chatId) }, later.filter { KidsLock.allows(allowed, it.chatId) }, seen.filter { KidsLock.allows(allowed, it.chatId) })
    }
}
