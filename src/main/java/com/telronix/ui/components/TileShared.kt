package com.telronix.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

import com.telronix.data.OfflineDownloads
import com.telronix.data.OfflineDownloads.Progress
import com.telronix.data.VideoCorrection
import com.telronix.data.VideoCorrections
import com.telronix.i18n.Messages
import com.telronix.i18n.Translator
import com.telronix.online.MetaSettings
import com.telronix.online.OnlineMetadata

/**
 * The per-tile state -- the video-corrections map, the online-metadata settings, the message table
 * and the offline-downloads map -- collected once and provided through [LocalTileShared], so tiles
 * read it instead of each collecting their own.
 */
internal class TileShared(
    val corrections: State<Map<String, VideoCorrection>>,
    val online: OnlineMetadata?,
    val settings: State<MetaSettings?>?,
    val language: State<Messages>,
    val downloads: State<Map<Int, Progress>>,
)

internal val LocalTileShared = staticCompositionLocalOf<TileShared?> { null }

/**
 * Builds the bundle to provide -- one collector per flow instead of one per tile. [online] is
 * [OnlineMetadata.current]; its settings are only collected when there is one.
 */
@Composable
internal fun rememberTileShared(): TileShared {
    val corrections = VideoCorrections.state.collectAsState()
    val online = OnlineMetadata.current
    // Null when there is no online source, and then rememberMetaSettings collects for itself.
    val settings = online?.settings?.collectAsState()
    // Outside a provider this collects Translator.active, while inside one it returns the outer
    // provided table.
    val language = rememberLanguage()
    val downloads = OfflineDownloads.active.collectAsState()
    // Keyed on the State objects and online, so the bundle is rebuilt only when one of them is
    // replaced, not when their values change.
    return remember(corrections, online, settings, language, downloads) {
        TileShared(corrections, online, settings, language, downloads)
    }
}

/**
 * This item's correction, derived from the whole map so changes to the map's other entries don't
 * reach the caller.
 */
@Composable
internal fun rememberCorrection(id: String): VideoCorrection? {
    val all = rememberCorrections()
    // Readers recompose only when this id's entry changes, not when other entries in the map do.
    val mine by remember(id, all) { derivedStateOf { all.value[id] } }
    return mine
}

/** The whole corrections map: the provided one when there is one, else collected locally. */
@Composable
internal fun rememberCorrections(): State<Map<String, VideoCorrection>> =
    LocalTileShared.current?.corrections ?: VideoCorrections.state.collectAsState()

/**
 * The metadata-source settings for a tile: the provided ones (see [TileShared]) when they belong to
 * this [online], else collected locally.
 */
@Composable
internal fun rememberMetaSettings(online: OnlineMetadata): State<MetaSettings> {
    val shared = LocalTileShared.current
    // The identity check keeps one OnlineMetadata from reading settings collected from a different
    // instance.
    val provided = shared?.settings
    @Suppress("UNCHECKED_CAST")
    return if (provided != null && provided.value != null && shared.online === online) provided as State<MetaSettings>
           else online.settings.collectAsState()
}

/** The active message table: the provided one when there is one, else collected locally. */
@Composable
internal fun rememberLanguage(): State<Messages> {
    LocalTileShared.current?.let { return it.language }
    // The flow is read once, so collectAsState keeps collecting the same flow across
    // recompositions.
    val flow = remember { Translator.active }
    return flow.collectAsState()
}

/** The offline download queue: the provided one when there is one, else collected locally. */
@Composable
internal fun rememberDownloadQueue(): State<Map<Int, Progress>> =
    LocalTileShared.current?.downloads ?: OfflineDownloads.active.collectAsState()
