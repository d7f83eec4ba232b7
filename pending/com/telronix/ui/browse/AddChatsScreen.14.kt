package com.telronix.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatPicking
import com.telronix.i18n.Messages
import com.telronix.ui.onboarding.SetupButton
import com.telronix.ui.theme.Tone

// Shown when some chats could not be loaded: a warning, a retry button and,
// when available, a send-logs action.
@Composable
private fun ErrorFooter(
    messages: Messages,
    onRetry: () -> Unit,
    sendLogs: @Composable (() -> Unit)?,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            messages.chatsSomeNotLoaded,
            color = Tone.danger,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            SetupButton(messages.commonTryAgain, secondary = true, onClick = onRetry)
            // With no send-logs action, the row holds only the retry button.
            sendLogs?.invoke()
        }
    }
}

// The empty-list message, shown only once the list is complete or partial.
@Composable
private fun EmptyMessage(
    state: State<AddChatsViewModel.State>,
    messages: Messages,
    listComplete: Boolean,
    partial: Boolean,
) {
    // Reading the state's value here makes this item recompose whenever the query changes.
    val query = state.value.query
    val text =
        if (query.isNotBlank()) {
            // A query of only whitespace counts as no query and shows the plain empty message;
            // otherwise the trimmed query is echoed back.
            messages.chatsNoMatch(query.trim())
        } else {
            messages.pickerEmpty
        }
    // Nothing is drawn while the list is still loading, so an unfinished empty list never reports
    // that no chats exist; a partial list does, because the error footer explains the gap.
    if (listComplete || partial) {
        Text(
            text,
            modifier = Modifier.padding(vertical = 16.dp),
            color = Tone.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// A list item holding a group band label.
@Composable
private fun BandItem(label: String) {
    BandLabel(label)
}

// A muted, non-selectable picker hint.
@Composable
private fun PickerHint(messages: Messages) {
    Text(
        messages.pickerBelowBar(20),
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
        color = Tone.muted,
        style = MaterialTheme.typography.bodySmall,
    )
}

// An item's stable key: the id of its row.
private fun itemKey(
    index: Int,
    item: ChatPicking.Item,
): Any = itemRow(item).id
