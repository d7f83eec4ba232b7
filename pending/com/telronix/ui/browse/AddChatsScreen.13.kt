package com.telronix.ui.browse

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telronix.data.ChatPicking
import com.telronix.ui.theme.Tone

// The scrollable row of scope chips and the loading bar shown under it.
// scopeLabel(scope: ChatPicking.Scope, s: Messages): String is declared elsewhere in this file.
@Composable
fun AddChatsScreen(onClose: () -> Unit) {
    val s = tr()
    val model = viewModel<AddChatsViewModel>()
    val screen by model.state.collectAsStateWithLifecycle()
    // remember keeps one FocusRequester across recompositions as the selection moves.
    val chipFocus = remember { FocusRequester() }

    LazyColumn {
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) bounds this row to the remaining width, so the chips scroll sideways
                // instead of overflowing.
                Row(
                    modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // One chip per Scope entry, in declaration order, so a new Scope gets a chip
                    // and needs a scopeLabel.
                    for (kind in ChatPicking.Scope.entries) {
                        // The selected look follows screen.scope, so a tap shows only after
                        // model.scope updates the state.
                        CopyChip(
                            label = scopeLabel(kind, s),
                            selected = screen.scope == kind,
                            onClick = { model.scope(kind) },
                            // Only the selected chip takes focus requests.
                            modifier = if (screen.scope == kind) {
                                Modifier.focusRequester(chipFocus)
                            } else {
                                Modifier
                            },
                        )
                    }
                }
            }
        }
        item {
            // The string is read during composition, so the semantics block captures only the
            // resulting text.
            val words = s.pickerLoading
            // No progress value is given, so the bar runs indeterminate; the description gives
            // screen readers the loading text.
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .semantics { contentDescription = words },
                color = Tone.accent,
                trackColor = Tone.track,
            )
        }
    }
}
