package com.telronix.ui.online

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.telronix.data.MediaItem
import com.telronix.data.MediaName
import com.telronix.data.SeriesShelf
import com.telronix.data.VideoCorrection
import com.telronix.online.MatchedMeta
import com.telronix.online.MetaConfidence
import com.telronix.online.MetaInfo
import com.telronix.online.OnlineMetadata
import com.telronix.ui.components.rememberCorrection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Whether online art is allowed. */
val LocalOnlineArt = compositionLocalOf { false }

private val TINY_BLUR = 12.dp
private const val TINY_PICTURE_WIDTH = 160
private const val TINY_FADE_MS = 220
private const val REVEAL_MS = 380

private const val ONLINE_ART_WIDTH = 480

private const val BACKDROPS_AHEAD = 2

private const val LOGO_TONES = 512
private const val LOGO_WAIT_MS = 2500L
private const val LOGO_SKELETON_SHARE = 0.66f
private const val BRIGHT_LOGO = 0.72
private const val LOGO_SAMPLE_STEP = 7
private const val LOGO_PIXELS = 500

/**
 * Online meta for an arbitrary filename, or null.
 */
@Composable
fun rememberMeta(fileName: String, caption: String?, showOnly: Boolean = false): MetaInfo? {
    // Null until the lookup resolves.
    val found = rememberLookup(fileName, caption, showOnly).value ?: return null
    val name = remember(fileName, caption) { MediaName.parse(fileName, caption) }
    // Only surface online info that MetaConfidence can vouch for against the parsed name.
    return found.takeIf { MetaConfidence.basis(name, it) != null }
}

/**
 * Online info for a grid item.
 */
@Composable
fun rememberMatched(item: MediaItem, showOnly: Boolean = false): MatchedMeta? = rememberMatchedState(item, showOnly).value

/**
 * [rememberMatched] that also reports whether the lookup has settled.
 */
@Composable
fun rememberMatchedState(item: MediaItem, showOnly: Boolean = false): MetaState<MatchedMeta> {
    // Match the user's correction when one exists.
    val correction = rememberCorrection(item.id)
    val fixed = correction?.title          // a title the user chose → match for that instead of the name
    val matchName = fixed ?: item.nameForParsing

    // With a chosen title, the caption and metaQuery describe the file's own name, not that title,
    // so they are left out.
    val lookup = rememberLookup(
        matchName,
        if (fixed != null) null else item.caption,
        showOnly,
        if (fixed == null) item.metaQuery else null,
        correction?.pick,
    )
    val info = lookup.value

    // SeriesShelf only sees this item's correction.
    val ep = remember(item, fixed) { SeriesShelf.episodeOf(item, onlyThis(item, correction)) }

    val online = OnlineMetadata.current
    val knownDur = item.durationSec

    // peekMatched may pin the match without a fetch; when it can't but the runtime might,
    // the match is refined off the main thread.
    val hint = remember(info, ep, knownDur, online) { if (info == null) null else online?.peekMatched(item, ep, info) }
    val needsProbe = remember(hint, info, ep, knownDur) {
        hint == null && info != null && MetaConfidence.needsRuntime(ep, info, item.durationSec)
    }

    // Each verdict carries the query it answers, so a match for an older query is not shown for a new one.
    val durable by produceState(Verdict(hint, info, !needsProbe), info, ep, item.durationSec) {
        // Publish the hint at once; done is false only while a runtime probe is still pending.
        value = Verdict(hint, info, !needsProbe)
        if (needsProbe) {
            val refined = withContext(Dispatchers.IO) { matchOnline(item, ep, info) }
            // Marked done even when refinement finds no match, so the state can settle on null.
            value = Verdict(refined, info, true)
        }
    }

    // produceState keeps its last value when its keys change, so a verdict made for an earlier
    // info can still be here; comparing its query to the current info hides it until the producer
    // catches up.
    val current = durable.takeIf { it.of == info }
    // Settled needs both the lookup and the runtime verdict to be final.
    val settled = lookup.settled && current?.done == true

    // A correction marked as the wrong match: drop the poster.
    if (correction?.wrongMatch == true) return MetaState(null, lookup.settled)
    // The match must also describe the current info, not just the verdict.
    return MetaState(current?.matched?.takeIf { it.info == info }, settled)
}

private fun onlyThis(
    item: MediaItem,
    correction: VideoCorrection?
): Map<String, VideoCorrection> =
    if (correction == null) emptyMap() else mapOf(item.id to correction)
