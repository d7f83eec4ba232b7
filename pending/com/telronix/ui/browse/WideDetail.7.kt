/*
 * Composable helpers for a wide media detail layout, each drawing one region from values the
 * caller passes in. The cast region picks between the real cast row, a placeholder or nothing. The
 * copy list, quality line and bookmarks render in a fixed order, and the facts block always uses
 * its wide form. A non-composable helper applies scroll parallax to a graphics layer.
 */
package com.telronix.ui.browse

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telronix.data.MediaFacts
import com.telronix.data.MediaItem
import com.telronix.i18n.Messages
import com.telronix.online.MetaExtras
import com.telronix.online.MetaInfo
import com.telronix.ui.online.MetaCastPlaceholder
import com.telronix.ui.online.MetaCastRow
import com.telronix.ui.theme.Tone

@Composable
private fun castSection(
    meta: MetaInfo?,
    extras: MetaExtras?,
    holdCast: Boolean,
    extrasComing: Boolean,
) {
    // The real row needs both meta and extras; if either is null, the placeholder appears only
    // when holdCast and extrasComing are both true, and otherwise nothing is drawn.
    if (meta != null && extras != null) {
        MetaCastRow(extras.cast)
    } else if (holdCast && extrasComing) {
        // Keep the cast row's space while the extras are still on the way.
        MetaCastPlaceholder()
    }
}

/**
 * Not composable, so it can be called with a layer scope outside composition; a scroll of 200 px
 * shifts the layer by 100 px, and with reduced set translationY is left untouched.
 */
private fun scrollParallax(
    reduced: Boolean,
    scroll: ScrollState,
    graphicsLayer: GraphicsLayerScope,
) {
    // Parallax: the layer follows the scroll at half speed unless motion is reduced.
    if (!reduced) graphicsLayer.translationY = scroll.value * 0.5f
}

@Composable
private fun overviewAndCopies(
    overviewBlock: @Composable () -> Unit,
    copiesBlock: @Composable () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        overviewBlock()
        copiesBlock()
    }
}

@Composable
private fun copiesAndBookmarks(
    item: MediaItem,
    onPickCopy: ((MediaItem) -> Unit)?,
    chatTitle: String?,
    copyStarted: ((MediaItem) -> Unit)?,
    bookmarks: List<Bookmark>,
    onOpenBookmark: ((Bookmark) -> Unit)?,
) {
    Versions(
        item,
        onPickCopy,
        chatTitle,
        copyStarted,
    )
    TelegramQualityLine(item)
    DetailBookmarks(bookmarks, onOpenBookmark)
}

@Composable
private fun headingAndFacts(
    s: Messages,
    item: MediaItem,
    facts: MediaFacts,
    roomy: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = s.detailHeading,
            color = Tone.text,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // Fixed to the wide form with no providers and no loading state; only naturalHeight
        // varies, following roomy.
        DetailFacts(
            item,
            facts,
            s,
            providers = null,
            titlesLoading = false,
            naturalHeight = roomy,
            wide = true,
        )
    }
}

/** Lays out the remaining rows as text actions. */
@Composable
private fun FlowRowScope.detailRowsFlow(rows: List<DetailRow>) {
    // One action per row in list order; an empty list adds nothing to the flow.
    for (row in rows) {
        WideTextAction(
            row.label,
            row.icon,
            row.onSelect,
            row.destructive,
        )
    }
}
