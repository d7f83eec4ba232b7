package com.telronix.ui.online

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.telronix.data.MediaItem
import com.telronix.data.ParsedName
import com.telronix.data.SeriesShelf
import com.telronix.data.Thumbnails
import com.telronix.online.EpisodeNames
import com.telronix.online.MetaInfo
import com.telronix.online.MetaKind
import com.telronix.online.MetaWords
import com.telronix.ui.components.rememberCorrection
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone

private val LocalOnlineArt: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * A background art layer: the online picture for [item], laid over [content].
 */
@Composable
fun OnlineArt(item: MediaItem, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val mainland = LocalOnlineArt.current
    val meta = rememberMeta(item, showOnly = true)
    val name: ParsedName? = if (mainland) null else {
        val correction = rememberCorrection(item.id)
        remember(item, correction) {
            SeriesShelf.episodeOf(item, onlyThis(item, correction))
        }
    }
    val epNo = name?.episode
    // An episode without a season is looked up in season 1.
    val season = name?.season ?: 1
    val listed = if (!mainland && epNo != null) rememberSeasonEpisodes(meta, season) else null
    // Home art is the wide picture, a show's episode its still, anything else the backdrop
    val url = when {
        meta == null -> null
        mainland -> meta.wideUrl
        // A show with no parsed episode number, or one missing from the listing, gets no picture
        // at all rather than the backdrop.
        meta.kind == MetaKind.Show -> epNo?.let { EpisodeNames.listed(season, it, listed)?.stillUrl }
        else -> meta.backdropUrl
    }

    // On TV the picture covers the content: at once when a sharp thumbnail is
    // already cached, otherwise as soon as it is shown
    val tv = Motion.television
    // Starts covered only on TV with a sharp 480×480 thumbnail already cached, so no content frame
    // flashes first. Keyed on url, so a new picture uncovers the content until that picture is
    // shown.
    val covered = remember(url) { mutableStateOf(tv && url != null && Thumbnails.peekSharp(url, 480, 480) != null) }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // Once covered, the content leaves composition entirely and its state is dropped.
        if (!covered.value) {
            content()
        }
        // Remembered so the callback stays the same object across recompositions. Off TV nothing
        // ever covers the content.
        val onShown = if (tv) remember(covered) { { covered.value = true } } else null
        MetaPicture(url, Modifier.fillMaxSize(), maxWidth = 480, onShown = onShown)
    }
}

/** Credits the provider the metadata came from */
@Composable
fun MetaCredit(info: MetaInfo, modifier: Modifier = Modifier) {
    Text(
        MetaWords.credit(info.provider),
        modifier,
        color = Tone.muted,
        style = MaterialTheme.typography.labelSmall,
    )
}
