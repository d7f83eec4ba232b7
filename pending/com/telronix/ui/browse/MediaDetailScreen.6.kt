package com.telronix.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telronix.data.DetailAction
import com.telronix.online.OnlineMetadata
import com.telronix.ui.components.isTouch
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.online.TrailerHost
import com.telronix.ui.online.TrailerQr
import com.telronix.ui.online.rememberTrailerLauncher
import com.telronix.ui.online.trailerIcon

private val HEADLINE_ACTIONS: Set<DetailAction> = setOf(
    DetailAction.PlayOnAppleTv,
)

// Builds the action rows for a detail page and lays them out.
@Composable()
private fun Actions(page: DetailPage, holds: Holds, primaryFullWidth: Boolean = false, onEpisodes: (() -> Unit)? = null, headlineOnly: Boolean = false) {
    val s = LocalStrings.current
    val tv = !isTouch()
    val trailers = rememberTrailerLauncher().also { TrailerHost(it) }
    val online = OnlineMetadata.current
    // True only when the settings flow exists and reports enabled as false; a null OnlineMetadata
    // or null settings counts as not off.
    val metadataOff = online?.settings?.collectAsState()?.value?.enabled == false
    val trailer = page.extras?.trailer
    val primary = page.rows.firstOrNull()
    val others = buildList {
        // The first row is always the hero and is never filtered; with headlineOnly, only the rows
        // after it are limited to HEADLINE_ACTIONS.
        addAll(page.rows.drop(1).filter { !headlineOnly || it.action in HEADLINE_ACTIONS })
        if (onEpisodes != null) {
            val episodes = DetailRow(DetailAction.Play, s.detailEpisodes, TmIcons.episodes, onClick = onEpisodes)
            // holds.episodesFirst puts the episodes row ahead of every other secondary row.
            if (holds.episodesFirst) add(0, episodes) else add(episodes)
        }
        // With holds.trailer set and no trailer known, the row still appears but disabled, so the
        // row layout stays the same once a trailer arrives.
        if (trailer != null || holds.trailer) {
            add(DetailRow(
                DetailAction.Play, s.metadataTrailer, trailerIcon, disabled = trailer == null,
                onClick = remember(trailer, trailers) { { trailer?.let(trailers::open) } },
            ))
        }
        // Offered only when metadata is explicitly off and this page has no meta, so turning it on
        // could fill the page.
        if (!headlineOnly && online != null && page.meta == null && metadataOff) {
            add(DetailRow(
                DetailAction.Play, s.metadataTurnOn, TmIcons.info, supporting = s.metadataTurnOnDetail,
                onClick = remember(online) { { online.enabled = true } },
            ))
        }
    }
    // Draws nothing when the page has no rows.
    val hero: @Composable (Modifier) -> Unit = { modifier -> primary?.let { Button(primary, page, modifier) } }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (tv) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                hero(Modifier)
                others.forEach { row ->
                    Button(row, page, Modifier)
                }
            }
        } else if (!primaryFullWidth) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                hero(Modifier)
                others.forEach { row -> Button(row, page, Modifier) }
            }
        } else {
            // The hero takes its own full-width line, and the rest become compact text buttons,
            // centred when headlineOnly.
            hero(Modifier.fillMaxWidth())
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp, if (headlineOnly) Alignment.CenterHorizontally else Alignment.Start),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                others.forEach { row ->
                    TextButton(row, page, detailText = false)
                }
            }
        }
        trailers.unopened?.let { trailer ->
            TrailerQr(trailer, Modifier.padding(vertical = 8.dp))
        }
    }
}
