package com.telronix.ui.browse

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.telronix.data.MediaItem
import com.telronix.data.SeriesShelf
import com.telronix.i18n.Messages
import com.telronix.ui.components.BackdropSource

// The copy list shown by the versions sheet. Picking a copy closes the sheet and,
// unless it is the copy already playing, hands it on as a version of `item`.
@Composable
private fun versionsContent(
    withHeader: Boolean,
    chosenFocus: FocusRequester?,
    item: MediaItem,
    files: List<Pair<MediaItem, List<MediaItem>>>,
    chatTitle: String,
    started: (MediaItem) -> Boolean,
    open: MutableState<Boolean>,
    onPick: (MediaItem) -> Unit,
) {
    // Keyed on open, item and onPick, so CopyChooser keeps the same callback across recompositions
    // until one of them changes.
    val onPickCopy: (MediaItem) -> Unit = remember(open, item, onPick) {
        { copy ->
            open.value = false
            // A copy with the same id as item only closes the sheet; nothing is handed on.
            if (copy.id != item.id) {
                onPick(copy.asVersion(item))
            }
        }
    }
    CopyChooser(withHeader, item, files, chatTitle, started, chosenFocus, onPickCopy)
}

// Content of the animated panel: the list with its header and no focus target.
@Composable
private fun AnimatedVisibilityScope.versionsAnimatedContent(
    list: @Composable (Boolean, FocusRequester?) -> Unit,
) {
    list(true, null)
}

// The list without header, focusing the chosen copy through `focus`.
@Composable
private fun versionsFocusContent(
    list: @Composable (Boolean, FocusRequester?) -> Unit,
    focus: FocusRequester,
) {
    // Header off here, unlike the animated panel which passes true.
    list(false, focus)
}

// Sheet body: a scrolling column with the copies header above the list.
@Composable
private fun ColumnScope.versionsSheet(
    source: BackdropSource,
    item: MediaItem,
    files: List<Pair<MediaItem, List<MediaItem>>>,
    chatTitle: String,
    messages: Messages,
    open: MutableState<Boolean>,
    list: @Composable (Boolean, FocusRequester?) -> Unit,
) = Column(modifier = Modifier
    .fillMaxWidth()
    .verticalScroll(rememberScrollState()),
) {
    val title = SeriesShelf.tileTitle(item)
    val subtitle = copiesSubtitle(item, files, chatTitle, messages)
    // Remembered per state holder so the header gets a stable close callback.
    val close: () -> Unit = remember(open) { { open.value = false } }
    CopiesHeader(source, title, subtitle, close)

    Column(modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
        // CopiesHeader above already shows the title, so the list is drawn without its own header
        // and without a focus target.
        list(false, null)
    }
}
