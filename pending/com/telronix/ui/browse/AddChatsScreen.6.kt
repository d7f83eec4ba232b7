package com.telronix.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatBrief
import com.telronix.data.ChatKind
import com.telronix.data.ChatPicking
import com.telronix.i18n.Messages
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.onboarding.QuietButton
import com.telronix.ui.theme.Tone

private val ROW_INSET = 0.dp

/** A picked chat that is gone, with a button to remove it. */
@Composable
fun GoneRow(row: ChatPicking.Row, tv: Boolean, modifier: Modifier, onRemove: () -> Unit) {
    val s = LocalStrings.current
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = ROW_INSET, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // TV rows use a larger avatar, 52dp against 44dp, matching the larger title and detail
        // styles below.
        RowAvatar(row, if (tv) 52.dp else 44.dp)
        Column(Modifier.weight(1f)) {
            Text(
                row.title.ifBlank { s.chatsUntitled(row.id) },
                style = if (tv) MaterialTheme.typography.titleMedium
                else MaterialTheme.typography.titleSmall,
                color = Tone.text,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                s.pickerGoneDetail,
                style = if (tv) MaterialTheme.typography.bodyMedium
                else MaterialTheme.typography.bodySmall,
                color = Tone.muted,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
        QuietButton(s.pickerRemove, onClick = onRemove)
    }
}

@Composable
private fun RowAvatar(row: ChatPicking.Row, size: Dp) {
    // The brief is rebuilt only when a row unequal to the previous one arrives, not on every
    // recomposition.
    val brief = remember(row) {
        // A row without a chat object still gets an avatar, built from its id and title with kind
        // Group.
        row.chat?.let { ChatBrief.of(it) } ?: ChatBrief(row.id, row.title, ChatKind.Group)
    }
    ChatAvatar(brief, size)
}

/**
 * This `when` is an expression, so every Scope must map to a label; a new scope will not compile
 * until it is added here.
 */
private fun scopeLabel(scope: ChatPicking.Scope, s: Messages): String = when (scope) {
    ChatPicking.Scope.Channels -> s.browseFilterChannels
    ChatPicking.Scope.Groups -> s.browseFilterGroups
    ChatPicking.Scope.People -> s.browseFilterPeople
    ChatPicking.Scope.Archived -> s.browseFilterArchived
    ChatPicking.Scope.All -> s.browseFilterAll
}
