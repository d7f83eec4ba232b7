package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.telronix.data.MediaItem
import com.telronix.data.PosterPick
import com.telronix.data.SeriesShelf
import com.telronix.data.SiblingVideos
import com.telronix.data.VideoCorrection
import com.telronix.online.MetaInfo
import com.telronix.online.MetaQuery
import com.telronix.online.OnlineMetadata
import com.telronix.online.PosterChoice
import com.telronix.online.PosterChoices
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.online.MetaPicture
import com.telronix.ui.theme.Tone

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The query a picker searches with: the user's title override, else the item's
 *  own query, else its trimmed film title; any pinned pick is cleared. */
internal fun posterPickerQuery(item: MediaItem, correction: VideoCorrection?): MetaQuery? =
    ((correction?.title?.let { MetaQuery.of(it, null) } ?: item.metaQuery)
        ?: SeriesShelf.filmTitle(item).trim().takeIf { it.isNotEmpty() }?.let(::MetaQuery))
        ?.copy(pick = null)

/**
 * The candidate list for [query], re-fetched whenever the query, the metadata client
 * or [attempt] (a Retry) changes.
 *
 * "No client" maps to the feature-off message and "no query" to an empty list.
 * A thrown lookup counts as a failed, retryable one.
 */
@Composable
internal fun rememberPosterChoices(query: MetaQuery?, attempt: Int): PickerLoad {
    val s = LocalStrings.current
    val online = OnlineMetadata.current
    return produceState<PickerLoad>(PickerLoad.Loading, query, attempt, online) {
        // The state survives a key change, so it is reset here; without it a Retry or a new query
        // would keep showing the previous result while the lookup runs.
        value = PickerLoad.Loading
        value = when {
            // The client check comes first, so with no client the feature-off message wins even
            // when there is no query.
            online == null -> PickerLoad.Message(s.posterOff, canRetry = false)
            query == null -> PickerLoad.Ready(emptyList())
            else -> {
                val result = withContext(Dispatchers.IO) {
                    // A thrown lookup becomes null, which falls into the retryable failure branch
                    // below.
                    runCatching { online.candidates(query) }.getOrNull()
                }
                when (result) {
                    is PosterChoices.Found -> PickerLoad.Ready(result.choices)
                    PosterChoices.Off -> PickerLoad.Message(s.posterOff, canRetry = false)
                    // A missing key gets its own message, not the feature-off one.
                    PosterChoices.NoKey -> PickerLoad.Message(s.posterNoKey, canRetry = false)
                    PosterChoices.Unavailable, null ->
                        PickerLoad.Message(s.posterFailed, canRetry = true)
                }
            }
        }
    }.value
}

/** Local files that already carry the same title, shown as quick alternatives.
 *  Looked up off the main thread; empty while loading or on failure. */
@Composable
internal fun rememberSameTitleOthers(item: MediaItem): List<MediaItem> =
    produceState(emptyList(), item.id) {
        // Keyed on the id alone: an item that changes but keeps its id does not re-run the lookup.
        value = withContext(Dispatchers.Default) {
            runCatching { SiblingVideos.sameTitle(item) }.getOrDefault(emptyList())
        }
    }.value

/**
 * The facts line of a candidate, with its parts joined by a spaced dot. A null year or blank
 * language is dropped, so year 1999, a film, "fr" gives "1999 · <film label> · French" on an
 * English device.
 */
@Composable
internal fun posterChoiceFacts(choice: PosterChoice): String {
    val s = LocalStrings.current
    val language = choice.originalLanguage.takeIf { it.isNotBlank() }?.let { code ->
        // Prefer the device-locale display name, but never surface a blank one:
        // fall back to the uppercased raw code.
        val locale = Locale.getDefault()
        // Some locales give names in lower case, hence the titlecase; any throw falls back to the
        // raw code.
        runCatching {
            Locale.forLanguageTag(code).getDisplayLanguage(locale)
                .replaceFirstChar { it.titlecase(locale) }
        }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: code.uppercase(Locale.ROOT)
    }
    return listOfNotNull(
        choice.year?.toString(),
        if (choice.show) s.posterShow else s.posterFilm,
        language,
    ).joinToString("  ·  ")
}

/** A candidate's detail under its title: the facts line first (marked when it is
 *  the current choice), then the plot in full when there is one. */
@Composable
internal fun posterChoiceDetail(choice: PosterChoice, current: Boolean): String {
    val s = LocalStrings.current
    val facts = posterChoiceFacts(choice)
    // A blank overview is dropped, so the detail then has no trailing newline.
    val parts = listOfNotNull(
        if (current) "${s.posterCurrent}  ·  $facts" else facts,
        choice.overview.takeIf { it.isNotBlank() },
    )
    return parts.joinToString("\n")
}

/** Whether [choice] is the candidate in effect: the shown match, or the pick of a
 *  manual correction. */
internal fun isCurrentChoice(
    choice: PosterChoice,
    shown: MetaInfo?,
    correction: VideoCorrection?,
): Boolean = choice.isMatch(shown) || correction?.pick == choice.pick

/** Thumbnail of a poster candidate: a rounded 2:3 frame over the surface tone. */
@Composable
internal fun PosterChoiceThumb(
    choice: PosterChoice,
    width: Dp = 48.dp,
    modifier: Modifier = Modifier,
) {
    // Remembered so the same shape is reused across recompositions of this thumbnail.
    val thumbShape = remember { RoundedCornerShape(6.dp) }
    Box(
        modifier = modifier
            .width(width)
            .aspectRatio(2f / 3f)
            .clip(thumbShape)
            .background(Tone.surface),
        contentAlignment = Alignment.TopStart,
    ) {
        MetaPicture(
            choice.posterUrl, Modifier.matchParentSize(),
            maxWidth = 160,
        )
    }
}

/**
 * An update for a [VideoCorrection] that points the match at [pick]
 * (see [VideoCorrection.withPick]), or resets the match when null.
 */
internal fun correctionFor(pick: PosterPick?): (VideoCorrection) -> VideoCorrection =
    { correction: VideoCorrection ->
        if (pick == null) correction.resetMatch() else correction.withPick(pick)
    }
