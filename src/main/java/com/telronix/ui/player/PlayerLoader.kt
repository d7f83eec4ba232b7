package com.telronix.ui.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.data.MediaItem
import com.telronix.data.MediaText
import com.telronix.data.Thumbnails
import com.telronix.online.MetaExtras
import com.telronix.online.OnlineMetadata
import com.telronix.ui.browse.ContinueWords
import com.telronix.ui.components.GeneratedCover
import com.telronix.ui.components.rememberCover
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.online.TitleLogoImage
import com.telronix.ui.online.rememberCachedTitleLogo
import com.telronix.ui.online.rememberMeta
import com.telronix.ui.theme.OnArt
import com.telronix.ui.theme.OnArtMuted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What the loader shows for [item]: its online backdrop, logo and words when it has a match, else its cover and own words. */
@Composable
internal fun rememberLoaderContent(item: MediaItem): LoaderContent {
    val s = LocalStrings.current
    val online = OnlineMetadata.current
    val meta = rememberMeta(item)
    val backdrop by produceState<ImageBitmap?>(null, meta) {
        val url = meta?.backdropUrl ?: return@produceState
        if (online != null) value = Thumbnails.online(url, BACKDROP_WIDTH) { fetchOnlinePicture(online, url) }
    }
    val extras by produceState<MetaExtras?>(null, meta) {
        if (online != null && meta != null) value = withContext(Dispatchers.IO) { fetchStoredExtras(online, meta) }
    }
    val words = ContinueWords.of(item, s)
    val line = listOfNotNull(words.label, meta?.year?.toString(), (extras?.genres ?: meta?.genres)?.firstOrNull()).joinToString("  ·  ")
    return LoaderContent(
        LoaderWords(meta?.title ?: words.title, line, meta?.overview?.ifBlank { null } ?: MediaText.overviewOf(item).orEmpty()),
        backdrop = backdrop,
        cover = rememberCover(item),
        meta = meta,
        extras = extras,
        logo = rememberCachedTitleLogo(meta),
    )
}

/** The splash while a video's file is fetched: its art, logo or title, words and progress; a [failure] with Retry. */
@Composable
internal fun PlayerLoader(content: LoaderContent, failure: String?, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    val s = LocalStrings.current
    Box(modifier.fillMaxSize()) {
        val art = Modifier.fillMaxSize()
        content.backdrop?.let { Image(it, null, art, contentScale = ContentScale.Crop) }
            ?: content.cover?.let { GeneratedCover(it, art, showTitle = false) }
        Box(art.background(Color.Black.copy(alpha = 0.55f)))
        Column(Modifier.align(Alignment.BottomStart).padding(48.dp).widthIn(max = 640.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            content.logo?.let { TitleLogoImage(it, 360.dp, 96.dp) }
                ?: Text(content.words.title, color = OnArt, style = MaterialTheme.typography.headlineLarge, maxLines = 2)
            if (content.words.line.isNotEmpty()) Text(content.words.line, color = OnArtMuted)
            if (content.words.overview.isNotEmpty()) Text(content.words.overview, color = OnArtMuted, maxLines = 3, overflow = TextOverflow.Ellipsis)
            if (failure == null) {
                Text(s.playerOpening, color = OnArtMuted)
                LinearProgressIndicator(Modifier.width(240.dp))
            } else {
                Text(s.playerFailed, color = OnArt)
                Text(failure, color = OnArtMuted)
                TextButton(onClick = onRetry) { Text(s.commonRetry) }
            }
        }
    }
}

private const val BACKDROP_WIDTH = 1280
