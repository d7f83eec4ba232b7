/*
 * Two stateless composables build parts of a wide media detail layout: the action area and the
 * synopsis area. The action area stacks an optional notice, then a row with an optional primary
 * pill beside wrapping quick chips, then a trailer QR when one is unopened. The synopsis area
 * shows either just the people line or a column with the synopsis, an optional credit and the
 * people line. Focus for the first action comes from the caller.
 */
package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.telronix.data.MediaItem
import com.telronix.i18n.Messages
import com.telronix.online.MetaExtras
import com.telronix.online.MetaInfo
import com.telronix.ui.online.MetaCredit
import com.telronix.ui.online.TrailerLauncher
import com.telronix.ui.online.TrailerQr
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Tone

@Composable
private fun wideDetailHeroActions(
    item: MediaItem,
    s: Messages,
    trailers: TrailerLauncher,
    primary: DetailRow?,
    firstAction: FocusRequester,
    quick: List<DetailRow>,
    extrasComing: Boolean,
) {
    // Items that can't be saved get a notice above the actions.
    if (!item.canBeSaved) {
        Text(
            s.detailProtected,
            style = MaterialTheme.typography.bodyMedium,
            color = Tone.muted,
            modifier = Modifier
                .clip(RoundedCornerShape(Corner.small))
                .background(Tone.surfaceHigh)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
    // The primary action pill, followed by the quick-access pills in a wrapping FlowRow.
    Row(
        modifier = Modifier.padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // When primary is null, no pill is drawn and firstAction is attached to nothing in this
        // composable.
        primary?.let {
            HeroPill(
                label = it.label,
                icon = it.icon,
                onClick = it.onSelect,
                focusRequester = firstAction,
                enabled = true,
            )
        }
        // A weight with fill = false gives the chips only the width left after the pill, so they
        // wrap instead of pushing the pill aside, and they don't stretch when narrower.
        FlowRow(
            modifier = Modifier.weight(1f, fill = false),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The FlowRow scope is passed on as this, so the helper can emit its chips into this
            // flow.
            wideDetailFlowChips(quick, extrasComing, s, this)
        }
    }
    // The trailer QR sits below the action row, outside the chip grid.
    trailers.unopened?.let { TrailerQr(it, modifier = Modifier.padding(vertical = 4.dp)) }
}

@Composable
private fun wideDetailSynopsis(
    overview: String?,
    holdSynopsis: Boolean,
    twoColumn: Boolean,
    extras: MetaExtras,
    metaComing: Boolean,
    metaOverview: String?,
    meta: MetaInfo?,
) {
    // With overview null and holdSynopsis false, no synopsis slot is drawn, and in the two-column
    // layout nothing is emitted at all; holdSynopsis true shows the slot even with a null
    // overview.
    if (overview == null && !holdSynopsis) {
        if (!twoColumn) MetaPeopleLine(extras)
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // holdSynopsis is passed as expanded, so the flag that forces the slot to appear also
            // sets its expansion.
            SynopsisSlot(
                overview = overview,
                coming = metaComing,
                expanded = holdSynopsis,
                textStyle = MaterialTheme.typography.bodyLarge,
                maxLines = 6,
            )
            // metaOverview only gates the credit here; it isn't displayed.
            if (metaOverview != null && meta != null) MetaCredit(meta)
            // People are shown under the synopsis only outside the two-column layout.
            if (!twoColumn) MetaPeopleLine(extras)
        }
    }
}
