package com.telronix.ui.online

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.MediaItem
import com.telronix.data.MediaName
import com.telronix.i18n.Messages
import com.telronix.online.KnownMedia
import com.telronix.online.MetaExtras
import com.telronix.online.MetaInfo
import com.telronix.online.MetaPerson
import com.telronix.online.MetaQuery
import com.telronix.online.MetaTrailer
import com.telronix.online.OnlineMetadata
import com.telronix.ui.auth.QrCode
import com.telronix.ui.components.SkeletonBox
import com.telronix.ui.components.rememberShimmer
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A title's extras, kept or read from the service; settled once known, or when there is no title to ask for. */
@Composable
fun rememberMetaExtrasState(meta: MetaInfo?, metaSettled: Boolean): MetaState<MetaExtras> {
    val online = OnlineMetadata.current ?: return MetaState(null, true)
    if (meta == null) return MetaState(null, metaSettled)
    return produceState(MetaState(online.storedExtras(meta), false), meta) {
        value = MetaState(online.storedExtras(meta), false)
        value = MetaState(value.value ?: withContext(Dispatchers.IO) { online.extras(meta) }, true)
    }.value
}

@Composable
fun rememberMetaExtras(meta: MetaInfo?): MetaExtras? = rememberMetaExtrasState(meta, true).value

/** "Drama, Mystery · PG-13 · 1 h 35 min · 2 seasons", as far as the extras tell; null when they tell nothing. */
fun metaFactsLine(extras: MetaExtras, s: Messages, runtime: Boolean, seasons: Boolean): String? = listOfNotNull(
    extras.genres?.take(2)?.joinToString(", ")?.ifEmpty { null },
    extras.rating,
    extras.runtimeMin?.takeIf { runtime && it > 0 }?.let { if (it >= 60) s.metaHoursMinutes(it / 60, it % 60) else s.metaMinutes(it) },
    extras.seasons?.takeIf { seasons && it > 0 }?.let(s::metaSeasons),
).joinToString("  ·  ").ifEmpty { null }

/** "Directed by … · Starring …"; null when there are no people. */
fun metaPeopleLine(extras: MetaExtras, s: Messages): String? = listOfNotNull(
    extras.directors.take(2).takeIf { it.isNotEmpty() }?.let { s.metaDirectedBy(it.joinToString(", ")) },
    extras.cast.take(3).takeIf { it.isNotEmpty() }?.let { cast -> s.metaStarring(cast.joinToString(", ") { it.name }) },
).joinToString("  ·  ").ifEmpty { null }

/** The title's scores, up to [maxItems], on [maxLines] lines. */
@Composable
fun MetaScoresRow(
    extras: MetaExtras,
    maxLines: Int,
    maxItems: Int = 3,
    center: Boolean = false,
    logoHeight: Dp = 14.dp,
) {
    val s = LocalStrings.current
    val line = extras.scores.take(maxItems).joinToString("   ") { s.metaScore(it.source, s.formatter.decimal(it.value), it.outOf) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (center) Arrangement.Center else Arrangement.Start) {
        if (line.isNotEmpty()) Box(Modifier.size(logoHeight).clip(CircleShape).background(Tone.accent))
        Text(line, Modifier.padding(start = 6.dp), color = Tone.muted, style = MaterialTheme.typography.bodyMedium, maxLines = maxLines, overflow = TextOverflow.Ellipsis)
    }
}

/** A small score badge for a card; nothing without a score. */
@Composable
fun CardScore(meta: MetaInfo?, modifier: Modifier = Modifier) {
    val score = meta?.score?.takeIf { it > 0 } ?: return
    Text(
        LocalStrings.current.formatter.decimal(score),
        modifier.clip(RoundedCornerShape(Corner.small)).background(Color.Black.copy(alpha = 0.6f)).padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        style = MaterialTheme.typography.labelSmall,
    )
}

/** The cast: a picture and name for each. */
@Composable
fun MetaCastRow(cast: List<MetaPerson>) {
    if (cast.isEmpty()) return
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(cast) { person ->
            Column(Modifier.width(92.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(72.dp).clip(CircleShape).background(Tone.surface)) {
                    MetaPicture(person.photoUrl, Modifier.fillMaxSize(), maxWidth = 185)
                }
                Text(person.name, color = Tone.text, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(person.role, color = Tone.muted, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Where the cast row will be, while the extras load. */
@Composable
fun MetaCastPlaceholder() {
    val shimmer = rememberShimmer()
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        repeat(5) { SkeletonBox(shimmer, Modifier.size(72.dp), CircleShape) }
    }
}

/**
 * Titles like [meta]: their posters; one the user has a video of (among the videos read in this run)
 * opens it through [onOpenItem].
 */
@Composable
fun MoreLikeThisRow(meta: MetaInfo, extras: MetaExtras, onOpenItem: ((MediaItem) -> Unit)?) {
    if (extras.similar.isEmpty()) return
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(extras.similar, key = { "${it.kind}:${it.id}" }) { like ->
            val local = remember(like) { localVideoOf(like) }
            val open = if (local != null && onOpenItem != null) Modifier.clickable { onOpenItem(local) } else Modifier
            Column(Modifier.width(120.dp).then(open)) {
                Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(Corner.small)).background(Tone.surface)) {
                    MetaPicture(like.posterUrl, Modifier.fillMaxSize(), maxWidth = 185)
                }
                Text(like.title, color = if (local != null) Tone.text else Tone.muted, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** A video the user has of [title], among the videos read in this run (chat pages, Home's rows, search). */
private fun localVideoOf(title: MetaInfo): MediaItem? =
    KnownMedia.all().firstOrNull { MetaQuery.normal(MediaName.parse(it.nameForParsing, it.caption).title) == MetaQuery.normal(title.title) }

val trailerIcon: ImageVector get() = TmIcons.trailer

/** Opens trailers in the browser; a trailer that can't be opened there waits in [unopened] to be shown as a QR code. */
class TrailerLauncher internal constructor(private val uri: UriHandler) {
    var unopened by mutableStateOf<MetaTrailer?>(null)
        private set

    fun open(trailer: MetaTrailer) {
        unopened = if (runCatching { uri.openUri(trailer.url) }.isFailure) trailer else null
    }
}

@Composable
fun rememberTrailerLauncher(): TrailerLauncher {
    val uri = LocalUriHandler.current
    return remember(uri) { TrailerLauncher(uri) }
}

/** Where trailers would play in the program; in-app trailers are off here, so it only keeps the launcher's place. */
@Composable
fun TrailerHost(launcher: TrailerLauncher) {
    val trailer = launcher.unopened ?: return
    if (rememberInAppTrailers()) TrailerPlayer(trailer, onClose = {}, onOpenElsewhere = {}, fallback = {})
}

/** [trailer]'s address as a QR code, to watch it on a phone. */
@Composable
fun TrailerQr(trailer: MetaTrailer, modifier: Modifier = Modifier) {
    val s = LocalStrings.current
    val picture by produceState<ImageBitmap?>(null, trailer) { value = withContext(Dispatchers.Default) { QrCode.render(trailer.url, 360) } }
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(120.dp).clip(RoundedCornerShape(Corner.medium)).background(Color.White)) {
            picture?.let { Image(it, s.metaTrailerQr(trailer.name), Modifier.fillMaxSize().padding(8.dp)) }
        }
        Text(s.metaTrailerOnPhone, color = Tone.text, style = MaterialTheme.typography.bodyMedium)
    }
}
