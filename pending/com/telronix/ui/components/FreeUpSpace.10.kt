/*
 * Draws one storage-review row inside a Row: a coloured dot, a column with the part name, detail
 * and sample names, then the size at the end in tabular figures. The lit flag swaps every text
 * colour for Tone.onFocusFill. The FlowRow helper just runs its content.
 */
package com.telronix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.data.FreeUpReview
import com.telronix.ui.theme.Tone

// Tabular figures so size columns line up.
private val Tabular = TextStyle(fontFeatureSettings = "tnum")

/**
 * Calls content directly, adding no layout or modifier of its own.
 */
@Composable
private fun FlowRowScope.buttonRowContent(content: @Composable () -> Unit) {
    content()
}

/**
 * When lit is false, the name and size use Tone.text and the lower lines use Tone.muted.
 */
@Composable
private fun RowScope.groupLineContent(
    section: FreeUpReview.Section,
    size: String,
    detail: String,
    lit: Boolean,
) {
    // A 10dp circle whose colour comes from storagePartColor for the section's group part.
    Box(
        Modifier
            .size(10.dp)
            .clip(CircleShape)
            .background(storagePartColor(section.group.part)),
    )
    Spacer(Modifier.width(12.dp))
    // The weight(1f) column takes all width left after the dot, spacers and size, which keeps the
    // size at the row's end.
    Column(Modifier.weight(1f)) {
        Text(
            storagePartName(section.group.part),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            color = if (lit) Tone.onFocusFill else Tone.text,
        )
        Text(
            detail,
            style = MaterialTheme.typography.bodySmall,
            color = if (lit) Tone.onFocusFill else Tone.muted,
        )
        // Show up to three names, marking that more exist.
        if (section.names.isNotEmpty()) {
            // With names a, b, c, d this shows "a, b, c, ..."; with exactly three names it shows
            // no marker.
            Text(
                section.names.take(3).joinToString(", ") +
                    if (section.names.size > 3) ", ..." else "",
                style = MaterialTheme.typography.bodySmall,
                color = if (lit) Tone.onFocusFill else Tone.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    Spacer(Modifier.width(12.dp))
    Text(
        size,
        style = MaterialTheme.typography.bodyMedium.merge(Tabular),
        color = if (lit) Tone.onFocusFill else Tone.text,
        maxLines = 1,
    )
}
