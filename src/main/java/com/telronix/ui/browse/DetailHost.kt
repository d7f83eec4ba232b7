package com.telronix.ui.browse

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.telronix.data.DetailAction
import com.telronix.data.MediaItem
import com.telronix.data.SeriesShelf
import com.telronix.data.Thumbnails
import com.telronix.data.VideoCorrections
import com.telronix.data.WatchLaterRecord
import com.telronix.data.WatchedStore
import com.telronix.i18n.Messages
import com.telronix.platform.Logger
import com.telronix.ui.components.PlayPress
import com.telronix.ui.components.TmAlertDialog
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.nav.BackHandler
import com.telronix.ui.online.rememberMatched
import java.awt.Desktop
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The detail overlay: the top page of [stack] as [MediaDetailScreen], with the action rows that
 * its video's state calls for. Back steps down the stack and closes it at its root.
 */
@Composable
fun DetailHost(
    stack: DetailBackStack<MediaItem>,
    watched: WatchedStore,
    chatTitleOf: (Long) -> String,
    onPlay: (MediaItem, Boolean) -> Unit,
    onOpenChat: (Long) -> Unit,
    onClose: () -> Unit,
) {
    val item = stack.top?.page ?: return
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    val back = { if (!stack.back()) onClose() }
    BackHandler(onBack = back)
    val finished by remember(watched, item.id) { watched.watched.map { all -> all.any { it.chatId == item.chatId && it.messageId == item.messageId } } }.collectAsState(false)
    val later by remember(watched, item.id) { watched.watchLater.records.map { all -> all.any { it.show == null && it.chatId == item.chatId && it.messageId == item.messageId } } }.collectAsState(false)
    val correction = VideoCorrections.state.collectAsState().value[item.id]
    val matched = rememberMatched(item) != null
    val point = remember(item.id, finished) { watched.pointOf(item) }
    var renaming by remember { mutableStateOf(false) }
    val chatTitle = chatTitleOf(item.chatId)
    val rows = buildList {
        add(DetailRow(DetailAction.Play, if (point != null) s.detailResume else s.commonPlay, TmIcons.play, onSelect = { onPlay(item, false) }))
        if (point != null) add(DetailRow(DetailAction.StartOver, s.detailStartOver, TmIcons.refresh, onSelect = { onPlay(item, true) }))
        if (finished) add(DetailRow(DetailAction.MarkUnwatched, s.detailMarkUnwatched, TmIcons.checkCircle, onSelect = { scope.launch { watched.markUnwatched(item) } }))
        else add(DetailRow(DetailAction.MarkWatched, s.detailMarkWatched, TmIcons.check, onSelect = { scope.launch { watched.markWatched(item) } }))
        if (later) add(DetailRow(DetailAction.RemoveWatchLater, s.detailWatchLaterRemove, TmIcons.clock, onSelect = { scope.launch { watched.watchLater.remove(item.chatId, item.messageId) } }))
        else add(DetailRow(DetailAction.AddWatchLater, s.detailWatchLaterAdd, TmIcons.clock, onSelect = {
            scope.launch { watched.watchLater.add(WatchLaterRecord(item.chatId, item.messageId, item.nameForParsing, System.currentTimeMillis())) }
        }))
        add(DetailRow(DetailAction.OpenChat, s.detailOpenChat(chatTitle), TmIcons.chats, onSelect = { onOpenChat(item.chatId) }))
        add(DetailRow(DetailAction.Rename, s.detailRename, TmIcons.textSize, onSelect = { renaming = true }))
        if (correction?.wrongMatch == true) add(DetailRow(DetailAction.UseMatch, s.detailUseMatch, TmIcons.info, onSelect = { VideoCorrections.update(item.id) { it.resetMatch() } }))
        else if (matched) add(DetailRow(DetailAction.WrongMatch, s.detailWrongMatch, TmIcons.close, destructive = true, onSelect = {
            VideoCorrections.update(item.id) { it.copy(wrongMatch = true, pick = null) }
        }))
    }
    // A new title is a new page: its heading and lookup start over.
    key(correction?.title) { MediaDetailScreen(item, chatTitle, point, finished, rows, onClose = back, onOpenItem = stack::push) }
    if (renaming) RenameDialog(SeriesShelf.tileTitle(item), s, onDismiss = { renaming = false }) { title ->
        renaming = false
        VideoCorrections.update(item.id) { it.copy(title = title.trim().ifBlank { null }) }
    }
}

/** Asks for a video's new title; a blank one gives the name back. */
@Composable
private fun RenameDialog(current: String, s: Messages, onDismiss: () -> Unit, onRename: (String) -> Unit) {
    var text by remember { mutableStateOf(current) }
    TmAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onRename(text) }) { Text(s.detailRename) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(s.commonCancel) } },
        title = { Text(s.detailRenameTitle) },
        text = { OutlinedTextField(text, { text = it }, singleLine = true) },
    )
}

/** Until the player comes, a video plays in the computer's own player: TDLib fetches the file, then the system opens it. */
suspend fun openElsewhere(item: MediaItem) {
    val press = PlayPress.begin(item.title)
    try {
        val file = File(Thumbnails.downloadThumbnail(item.fileId))
        PlayPress.open()
        if (Desktop.isDesktopSupported()) withContext(Dispatchers.IO) { Desktop.getDesktop().open(file) }
    } catch (c: CancellationException) {
        throw c
    } catch (e: Exception) {
        Logger.i("Play", "not opened: ${e.message}")
    } finally {
        PlayPress.end(press)
    }
}
