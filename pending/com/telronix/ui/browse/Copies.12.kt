package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import com.telronix.data.MediaItem
import com.telronix.i18n.Messages
import com.telronix.ui.components.BackdropSource
import com.telronix.ui.theme.FloatingTone
import com.telronix.ui.theme.Tv
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file shows part of the top-level functions of the copies screen: the TV page body,
// the copy chooser's pick handling and the semantics of a copy option.
// Members used here, declared elsewhere in the file:
// fun copyHeading(copy: MediaItem): String
// fun copyChat(copy: MediaItem, item: MediaItem, chatTitle: String): String
// @Composable fun CopiesHeader(source: BackdropSource, title: String, subtitle: String, onClose: () -> Unit, tv: Boolean)

// MARK: - TV

/** Body of the TV copies page: header on top, then the scrolling list, which receives the focus target. */
@Composable
private fun tvCopiesPageBody(
    source: BackdropSource,
    title: String,
    subtitle: String,
    onClose: () -> Unit,
    list: @Composable (FocusRequester) -> Unit,
    chosen: FocusRequester,
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(FloatingTone.sheet)
    ) {
        CopiesHeader(source, title, subtitle, onClose, tv = true)
        // weight(1f) gives this column only the height left below the header, so the list scrolls
        // while the header stays in place.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Tv.safeH)
                .padding(bottom = Tv.safeV)
        ) {
            // The list is at most 760dp wide; on narrower space it takes the width available.
            Column(Modifier.widthIn(max = 760.dp)) {
                list(chosen)
            }
        }
    }
}

// MARK: - Chooser

/** Label of a copy in the chooser. */
private fun copyLabel(item: MediaItem, chatTitle: String, copy: MediaItem): String =
    copyChat(copy, item, chatTitle)

/**
 * Picks a copy once. On touch with motion allowed, the pick is marked and ticked first and the
 * choice is handed on from a coroutine; otherwise it is handed on right away.
 */
private fun chooseCopy(
    touch: Boolean,
    still: Boolean,
    onChoose: (MediaItem) -> Unit,
    tick: () -> Unit,
    scope: CoroutineScope,
    picked: MutableState<String?>,
    copy: MediaItem,
) {
    // Only the touch-with-motion path sets picked, so this guard blocks repeat picks only after
    // such a pick; the direct path leaves picked null and calls onChoose on every pick.
    if (picked.value == null) {
        if (touch && !still) {
            // The id is stored before the coroutine starts, so a second tap made before onChoose
            // runs finds picked set and is ignored.
            picked.value = copy.id
            tick()
            scope.launch { copyChooseBlock(onChoose, copy)() }
        } else {
            onChoose(copy)
        }
    }
}

private fun copyChooseBlock(
    onChoose: (MediaItem) -> Unit,
    copy: MediaItem
): suspend () -> Unit {
    // The suspend lambda never suspends; it only defers the onChoose call into the launched
    // coroutine.
    return { onChoose(copy) }
}

// MARK: - Copy option

private fun SemanticsPropertyReceiver.copyOptionSemantics(chosen: Boolean, s: Messages, copy: MediaItem) {
    selected = chosen
    contentDescription = s.seriesCopy(copyHeading(copy))
}
