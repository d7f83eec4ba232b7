/*
 * Draws the content of one item line in a free-up review list: a title column on the left and the
 * item's formatted byte size on the right. The title column also shows a caution caption when the
 * item carries a lock. The `lit` flag switches the title and size to the focus-fill colour.
 */
package com.telronix.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.data.FreeUpReview
import com.telronix.i18n.LocaleFormatter
import com.telronix.i18n.Messages
import com.telronix.ui.theme.Tone

/** Digits share a width, so sizes line up. */
private val Tabular = TextStyle(fontFeatureSettings = "tnum")

/** Content of one item line: its title, optional lock label and size. */
@Composable
private fun RowScope.itemLineContent(
    formatter: LocaleFormatter,
    item: FreeUpReview.Item,
    messages: Messages,
    lit: Boolean,
) {
    // The weight lets the column take all width the size text leaves, so long titles truncate
    // instead of pushing the size off the line.
    Column(modifier = Modifier.weight(1f)) {
        Text(
            text = item.title,
            style = MaterialTheme.typography.bodyMedium,
            color = if (lit) Tone.onFocusFill else Tone.text,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The caption appears only for locked items, and the expression `when` must map every lock
        // value to a message.
        item.lock?.let { lock ->
            Text(
                text = when (lock) {
                    FreeUpReview.Lock.Downloading -> messages.downloadsReviewLockedDownloading
                    FreeUpReview.Lock.Playing -> messages.downloadsReviewLockedPlaying
                },
                style = MaterialTheme.typography.bodySmall,
                color = Tone.caution,
            )
        }
    }
    Spacer(Modifier.width(12.dp))
    // The size keeps one line with tabular digits. The lock caption stays in the caution colour
    // even when lit.
    Text(
        formatter.bytes(item.bytes),
        style = MaterialTheme.typography.bodySmall.merge(Tabular),
        color = if (lit) Tone.onFocusFill else Tone.muted,
        maxLines = 1,
    )
}
