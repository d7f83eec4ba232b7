package com.telronix.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telronix.data.DetailAction
import com.telronix.online.OnlineMetadata
import com.telronix.ui.components.isTouch
import com.telronix.ui.i18n.localStrings
import com.telronix.ui.icons.TmIcons

// ------- More-actions row -------
// Hide rows whose action is already on the headline bar so nothing duplicates.
val HEADLINE_ACTIONS =
    setOf(
        DetailAction.MarkWatched,
        DetailAction.MarkUnwatched,
        DetailAction.AddWatchLater,
        DetailAction.RemoveWatchLater,
        DetailAction.Download,
        DetailAction.SaveToDownloads,
        DetailAction.InDownloads,
        DetailAction.CancelDownload,
        DetailAction.ExcludeFromMetadata,
        DetailAction.IncludeInMetadata,
    )

/**
 * "More actions" — a wrapping (`FlowRow`) row of this page's secondary entries: the rows after the
 * first whose action isn't already on the headline bar ([HEADLINE_ACTIONS]). Skipped entirely (emits
 * nothing) when there's nothing secondary. If the title has no match and metadata is turned off it
 * appends a turn-metadata-on row.
 */
@Composable
private fun MoreActions(page: DetailPage) {
    val s = localStrings.current
    val online = OnlineMetadata.current
    // With no metadata service this is false. Otherwise collectAsState keeps it current, so
    // switching metadata back on recomposes and removes the turn-on row.
    val metadataOff = online?.let { !it.settings.collectAsState().value.enabled } ?: false
    val rest =
        buildList {
            // Skip the first row and anything the headline bar already shows.
            addAll(
                page.rows.drop(1).filter { it.action !in HEADLINE_ACTIONS },
            )
            // The turn-on row needs a metadata service, no match for this title and metadata
            // switched off. Its onClick enables metadata, and DetailAction.Play is not in
            // HEADLINE_ACTIONS, so the row is never filtered out.
            if (online != null && page.meta == null && metadataOff) {
                add(
                    DetailRow(
                        DetailAction.Play,
                        s.metadataTurnOn,
                        TmIcons.info,
                        detail = s.metadataTurnOnDetail,
                        onClick = { online.setEnabled(true) },
                    ),
                )
            }
        }
    // Returning before the FlowRow also drops its 8.dp top padding, so an empty section leaves no
    // gap.
    if (rest.isEmpty()) return
    val tv = !isTouch()
    // Wider spacing and start alignment on TV.
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement =
            Arrangement.spacedBy(if (tv) 12.dp else 4.dp,
                if (tv) Alignment.Start else Alignment.CenterHorizontally,
            ),
        verticalArrangement = Arrangement.spacedBy(if (tv) 12.dp else 8.dp),
    ) {
        rest.forEach { row ->
            TmActionTile(row.labelText, row.icon, onClick = { runDetail(row, s) })
        }
    }
}

// ------- Row-slot helpers -------
/** The "slot" a row fills: a set action and its revert ([DetailAction.MarkWatched] /
 *  [DetailAction.MarkUnwatched], [DetailAction.AddWatchLater] / [DetailAction.RemoveWatchLater])
 *  share one, the download actions share one, [DetailAction.Play] rows are keyed by their label and
 *  everything else by its action. */
private fun slotOf(row: DetailRow): Any? =
    when (row.action) {
        // Both polarities map to one key, so a set action and its revert always share a slot.
        DetailAction.MarkWatched, DetailAction.MarkUnwatched -> DetailAction.MarkWatched
        DetailAction.AddWatchLater, DetailAction.RemoveWatchLater -> DetailAction.AddWatchLater
        DetailAction.Download, DetailAction.SaveToDownloads, DetailAction.InDownloads,
        DetailAction.CancelDownload,
        -> DetailAction.Download

        // Play rows are keyed by label, so play rows with different labels get separate slots and
        // ones with the same label share a slot.
        DetailAction.Play -> row.label
        else -> row.action
    }

/** For the actions that TOGGLE a state, which polarity they target (`true` = set, `false` = revert);
 *  `null` for one-shot actions. */
private fun togglesOn(action: DetailAction): Boolean? =
    when (action) {
        DetailAction.MarkWatched, DetailAction.AddWatchLater -> true
        // Any other action yields null.
        DetailAction.MarkUnwatched, DetailAction.RemoveWatchLater -> false
        else -> null
    }
