package com.telronix.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telronix.data.MediaFacts
import com.telronix.ui.i18n.localStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.online.MetaCastPlaceholder
import com.telronix.ui.online.MetaCastRow
import com.telronix.ui.online.MetaCredit
import com.telronix.ui.online.MoreLikeThisRow
import com.telronix.ui.theme.Tone

/**
 * The part of the detail page below the hero: the cast row (or its placeholder), the seasons section,
 * More Like This and the About block.
 */

@Composable
private fun BelowTheFold(
    page: DetailPage,
    holds: Holds,
    episodesModifier: Modifier = Modifier,
) {
    val s = localStrings.current
    val item = page.item
    val meta = page.meta
    val extras = page.extras
    val onOpenItem = page.onOpenItem
    // Keyed on item, so the facts are worked out again only when the item changes, not on every
    // recomposition.
    val facts = remember(item) { MediaFacts.of(item) }
    // While the cast is held and the extras have not settled yet, a placeholder stands in for the cast row.
    if (meta != null && extras != null) MetaCastRow(extras.cast)
    else if (holds.cast && !page.extrasState.settled) MetaCastPlaceholder()
    // Always shown, whatever the meta and extras state, and is handed them even when they are
    // null.
    SeasonsSection(item, meta, extras, onOpenItem, episodesModifier)
    // Needs both meta and extras; unlike the cast row it has no placeholder, so it simply stays
    // absent until both arrive.
    if (meta != null && extras != null) MoreLikeThisRow(meta, extras, onOpenItem)
    // The About block: heading, people line, facts and the metadata credit, in a column of at most 720dp.
    Column(
        modifier = Modifier.widthIn(max = 720.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            s.detailAbout,
            style = MaterialTheme.typography.titleSmall,
            color = Tone.text,
        )
        MetaPeopleLine(extras)
        DetailFacts(
            item,
            facts,
            s,
            labelMinWidth = null,
            mediaSyncedSubs = false,
        )
        // The credit appears only once meta is present.
        meta?.let { MetaCredit(it) }
    }
}

/** The disc button that closes the detail page. */

@Composable
private fun CloseButton(
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    PageDiscButton(TmIcons.Close, localStrings.current.commonClose, onClose, modifier)
}
