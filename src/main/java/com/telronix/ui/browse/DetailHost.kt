/*
 * Shows the top page of a `DetailBackStack` as `MediaDetailScreen`. Its action rows are built from
 * the video's watched state, watch-later records, user corrections and online match. Row actions
 * write through `WatchedStore` or `VideoCorrections`, play through `onPlay`, or open the chat, a
 * link or the system player. Back pops the stack and closes the overlay at its root. Dialogs pick
 * a poster from the service's candidates or rename the video. `openElsewhere` and `linkOf` carry
 * out the two actions that reach outside the app.
 */
package com.telronix.ui.browse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatRepository
import com.telronix.data.DetailAction
import com.telronix.data.MediaItem
import com.telronix.data.QualityWish
import com.telronix.data.SeriesShelf
import com.telronix.data.Td
import com.telronix.data.Thumbnails
import com.telronix.data.VideoCopies
import com.telronix.data.VideoCorrections
import com.telronix.data.WatchLaterRecord
import com.telronix.data.WatchedStore
import com.telronix.i18n.Messages
import com.telronix.online.MetaInfo
import com.telronix.online.OnlineMetadata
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
    // With no page on the stack nothing is composed.
    val item = stack.top?.page ?: return
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // `stack.back()` returns false at the root, which closes the overlay.
    val back = { if (!stack.back()) onClose() }
    BackHandler(onBack = back)
    // True when any watched record has this video's chat and message ids; keyed on the item so
    // each page gets its own flow.
    val finished by remember(watched, item.id) { watched.watched.map { all -> all.any { it.chatId == item.chatId && it.messageId == item.messageId } } }.collectAsState(false)
    // Only records without a show count, so a record for a whole show does not mark this video.
    val later by remember(watched, item.id) { watched.watchLater.records.map { all -> all.any { it.show == null && it.chatId == item.chatId && it.messageId == item.messageId } } }.collectAsState(false)
    val correction = VideoCorrections.state.collectAsState().value[item.id]
    val meta = rememberMatched(item)?.info
    val matched = meta != null
    // Read again when the item or its finished state changes; a non-null point turns Play into
    // Resume and adds Start over.
    val point = remember(item.id, finished) { watched.pointOf(item) }
    var renaming by remember { mutableStateOf(false) }
    var choosing by remember { mutableStateOf(false) }
    // A chat in no list (a channel's discussion chat) is named by the service.
    val chatTitle = chatTitleOf(item.chatId).ifEmpty { rememberChatInfo(item.chatId).info?.title.orEmpty() }
    val downloads = downloadRows(item, watched) { onPlay(item, false) }
    val rows = buildList {
        // In this host only Start over passes true to `onPlay`; Play and the download rows pass
        // false.
        add(DetailRow(DetailAction.Play, if (point != null) s.detailResume else s.commonPlay, TmIcons.play, onSelect = { onPlay(item, false) }))
        if (point != null) add(DetailRow(DetailAction.StartOver, s.detailStartOver, TmIcons.refresh, onSelect = { onPlay(item, true) }))
        // Only one of the two rows appears, following `finished`.
        if (finished) add(DetailRow(DetailAction.MarkUnwatched, s.detailMarkUnwatched, TmIcons.checkCircle, onSelect = { scope.launch { watched.markUnwatched(item) } }))
        else add(DetailRow(DetailAction.MarkWatched, s.detailMarkWatched, TmIcons.check, onSelect = { scope.launch { watched.markWatched(item) } }))
        // Adding stores the chat and message ids, the parsing name and the current time.
        if (later) add(DetailRow(DetailAction.RemoveWatchLater, s.detailWatchLaterRemove, TmIcons.clock, onSelect = { scope.launch { watched.watchLater.remove(item.chatId, item.messageId) } }))
        else add(DetailRow(DetailAction.AddWatchLater, s.detailWatchLaterAdd, TmIcons.clock, onSelect = {
            scope.launch { watched.watchLater.add(WatchLaterRecord(item.chatId, item.messageId, item.nameForParsing, System.currentTimeMillis())) }
        }))
        addAll(downloads)
        add(DetailRow(DetailAction.OpenChat, s.detailOpenChat(chatTitle), TmIcons.chats, onSelect = { onOpenChat(item.chatId) }))
        // A missing link leaves the clipboard as it was.
        add(DetailRow(DetailAction.CopyLink, s.detailCopyLink, TmIcons.arrowForward, onSelect = {
            scope.launch { linkOf(item)?.let { clipboard.setText(AnnotatedString(it)) } }
        }))
        add(DetailRow(DetailAction.OpenElsewhere, s.detailOpenElsewhere, TmIcons.playCircle, onSelect = { scope.launch { openElsewhere(item) } }))
        // The rename dialog opens with the tile title, and its result is stored as a correction.
        add(DetailRow(DetailAction.Rename, s.detailRename, TmIcons.textSize, onSelect = { renaming = true }))
        // Copies that are not one video: this one stands apart in search until joined again.
        if (correction?.apart == true) add(DetailRow(DetailAction.JoinCopies, s.detailJoinCopies, TmIcons.add, onSelect = { VideoCorrections.update(item.id) { it.copy(apart = false) } }))
        else if (VideoCopies.distinctFiles(item.versions).size > 1) add(DetailRow(DetailAction.SplitCopy, s.detailSplitCopy, TmIcons.searchRemove, onSelect = {
            VideoCorrections.update(item.id) { it.copy(apart = true) }
        }))
        // The poster and metadata rows appear only while online metadata is set.
        if (OnlineMetadata.current != null) {
            add(DetailRow(DetailAction.ChoosePoster, s.detailChoosePoster, TmIcons.grid, onSelect = { choosing = true }))
            if (correction?.excluded == true) add(DetailRow(DetailAction.IncludeInMetadata, s.detailIncludeInMetadata, TmIcons.info, onSelect = { VideoCorrections.update(item.id) { it.copy(excluded = false) } }))
            else add(DetailRow(DetailAction.ExcludeFromMetadata, s.detailExcludeFromMetadata, TmIcons.videoOff, onSelect = { VideoCorrections.update(item.id) { it.copy(excluded = true) } }))
        }
        // After a wrong-match mark, the row resets the match; otherwise it is offered only for a
        // matched video and clears any pinned pick.
        if (correction?.wrongMatch == true) add(DetailRow(DetailAction.UseMatch, s.detailUseMatch, TmIcons.info, onSelect = { VideoCorrections.update(item.id) { it.resetMatch() } }))
        else if (matched) add(DetailRow(DetailAction.WrongMatch, s.detailWrongMatch, TmIcons.close, destructive = true, onSelect = {
            VideoCorrections.update(item.id) { it.copy(wrongMatch = true, pick = null) }
        }))
    }
    // A new title is a new page: its heading and lookup start over.
    val shown = if (correction?.apart == true) item.copy(versions = emptyList()) else item
    // Excluding or including the video also rebuilds the screen from fresh state, just as a new
    // title does.
    key(correction?.title, correction?.excluded) {
        // Children can read the top entry's return target.
        CompositionLocalProvider(LocalDetailReturn provides stack.top?.returnTo) {
            // Opening another item pushes a page; picking a copy turns the top page into it.
            MediaDetailScreen(shown, chatTitle, point, finished, rows, onClose = back, onOpenItem = stack::push, onPickCopy = stack::turn)
        }
    }
    if (choosing) PosterPickerDialog(item, meta, s, onDismiss = { choosing = false })
    if (renaming) RenameDialog(SeriesShelf.tileTitle(item), s, onDismiss = { renaming = false }) { title ->
        renaming = false
        // A blank or all-space title stores null, which gives the original name back.
        VideoCorrections.update(item.id) { it.copy(title = title.trim().ifBlank { null }) }
    }
}

/** The service's candidates for [item]'s title, its poster on each; picking one pins the match to it. */
@Composable
private fun PosterPickerDialog(item: MediaItem, shown: MetaInfo?, s: Messages, onDismiss: () -> Unit) {
    // Read here so the query and the marked current choice follow a newly pinned pick.
    val correction = VideoCorrections.state.collectAsState().value[item.id]
    // Raising this on retry makes `rememberPosterChoices` load again.
    var attempt by remember { mutableIntStateOf(0) }
    val load = rememberPosterChoices(remember(item, correction) { posterPickerQuery(item, correction) }, attempt)
    TmAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(s.commonClose) } },
        title = { Text(s.detailChoosePoster) },
        text = {
            when (load) {
                PickerLoad.Loading -> Text(s.commonLoading)
                is PickerLoad.Message -> Column {
                    Text(load.text)
                    if (load.canRetry) TextButton(onClick = { attempt++ }) { Text(s.commonRetry) }
                }
                is PickerLoad.Ready -> LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    // Keys join kind and id, so candidates of different kinds sharing an id stay
                    // distinct.
                    items(load.choices, key = { "${it.pick.kind}:${it.pick.id}" }) { choice ->
                        Row(
                            Modifier.fillMaxWidth().clickable {
                                // The correction built for the pick is stored, then the dialog
                                // closes.
                                VideoCorrections.update(item.id, correctionFor(choice.pick))
                                onDismiss()
                            }.padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            PosterChoiceThumb(choice)
                            Column {
                                Text(listOfNotNull(choice.title, choice.year?.toString()).joinToString("  ·  "))
                                Text(posterChoiceDetail(choice, isCurrentChoice(choice, shown, correction)), maxLines = 3)
                            }
                        }
                    }
                }
            }
        },
    )
}

/** Asks for a video's new title; a blank one gives the name back. */
@Composable
private fun RenameDialog(current: String, s: Messages, onDismiss: () -> Unit, onRename: (String) -> Unit) {
    // The dialog is composed only while renaming, so each opening starts from the current title.
    var text by remember { mutableStateOf(current) }
    TmAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onRename(text) }) { Text(s.detailRename) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(s.commonCancel) } },
        title = { Text(s.detailRenameTitle) },
        text = { OutlinedTextField(text, { text = it }, singleLine = true) },
    )
}

/** Plays [item] in the computer's own player: TDLib fetches the file, then the system opens it. */
suspend fun openElsewhere(item: MediaItem) {
    // The press begun here always ends in `finally`, whether the open works, fails or is
    // cancelled.
    val press = PlayPress.begin(item.title)
    try {
        val file = File(Thumbnails.downloadThumbnail(QualityWish.fileOf(item)))
        PlayPress.open()
        // Without desktop support the file is fetched but not opened; the blocking open runs on
        // the IO dispatcher.
        if (Desktop.isDesktopSupported()) withContext(Dispatchers.IO) { Desktop.getDesktop().open(file) }
    } catch (c: CancellationException) {
        // Cancellation is rethrown; any other failure is only logged.
        throw c
    } catch (e: Exception) {
        Logger.i("Play", "not opened: ${e.message}")
    } finally {
        PlayPress.end(press)
    }
}

/** The service's link to [item]'s message, or null without a connection or a link. */
private suspend fun linkOf(item: MediaItem): String? =
    Td.awaitConnectedSessionOrNull()?.let { runCatching { ChatRepository(it.client).messageLink(item.chatId, item.messageId) }.getOrNull() }
