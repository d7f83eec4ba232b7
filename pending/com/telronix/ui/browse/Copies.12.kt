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
