package com.telronix.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.telronix.i18n.Messages
import com.telronix.ui.onboarding.QuietButton
import com.telronix.ui.theme.Tone

// Header item of the chat-adding step: a back button (unless the step is required),
// the heading, and the blurb below it.
internal fun LazyListScope.addChatsHeaderItem(
    blurbText: String,
    required: Boolean,
    messages: Messages,
    leave: () -> Unit,
    headingText: String,
) {
    // The heading and blurb form a single lazy item, so they always scroll together.
    item {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A required step gets no back button here, so this header offers no way to leave
                // it.
                if (!required) QuietButton(messages.commonBack, true) { leave() }
                Text(
                    headingText,
                    modifier = Modifier.semantics(mergeDescendants = false) { heading() },
                    color = Tone.text,
                    style = MaterialTheme.typography.headlineMedium,
                )
            }
            // The blurb sits outside the Row, so it spans the full width under the back button and
            // heading.
            Text(
                blurbText,
                color = Tone.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * This back item ignores required and always shows the button.
 */
internal fun LazyListScope.addChatsBackItem(messages: Messages, leave: () -> Unit) {
    item { QuietButton(messages.commonBack, true) { leave() } }
}
