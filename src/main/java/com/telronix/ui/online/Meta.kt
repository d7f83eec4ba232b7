package com.telronix.ui.online

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import com.telronix.data.MediaItem
import com.telronix.data.MediaName
import com.telronix.data.ParsedName
import com.telronix.data.PosterPick
import com.telronix.data.SeriesShelf
import com.telronix.data.Thumbnails
import com.telronix.data.VideoCorrection
import com.telronix.data.VideoCorrections
import com.telronix.online.EpisodeNames
import com.telronix.online.LogoAnswer
import com.telronix.online.MatchedMeta
import com.telronix.online.MetaConfidence
import com.telronix.online.MetaEpisode
import com.telronix.online.MetaImageSize
import com.telronix.online.MetaInfo
import com.telronix.online.MetaKind
import com.telronix.online.MetaQuery
import com.telronix.online.MetaResult
import com.telronix.online.MetaWords
import com.telronix.online.OnlineMetadata
import com.telronix.ui.components.SkeletonBox
import com.telronix.ui.components.prefetchBackdrop
import com.telronix.ui.components.rememberCorrection
import com.telronix.ui.components.rememberLanguage
import com.telronix.ui.components.rememberMetaSettings
import com.telronix.ui.components.rememberShimmer
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.rememberReducedMotion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.telronix.data.FeaturedPick
import com.telronix.data.HomeFeatured
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/** Whether the art is for Home: the wide picture rather than a title's backdrop or an episode's still. */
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
    // A video kept out of the metadata is never looked up.
    if (correction?.excluded == true) return MetaState(null, true)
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
    val hint = remember(info, ep, knownDur, online, correction?.pick) { if (info == null) null else online?.peekMatched(item, ep, info) }
    val needsProbe = remember(hint, info, ep, knownDur) {
        hint == null && info != null && MetaConfidence.needsRuntime(ep, info, item.durationSec)
    }

    // Each verdict carries the query it answers, so a match for an older query is not shown for a new one.
    val durable by produceState(Verdict(hint, info, !needsProbe), info, ep, item.durationSec, correction?.pick) {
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

/**
 * The title's metadata: whatever is already cached comes back at once, anything else is fetched
 * off the main thread and settles the state when it answers.
 */
@Composable
private fun rememberLookup(
    fileName: String,
    caption: String?,
    showOnly: Boolean,
    known: MetaQuery? = null,
    pick: PosterPick? = null,
): MetaState<MetaInfo> {
    // Without an online source there is nothing to wait for, so the state is settled at once.
    val online = OnlineMetadata.current ?: return MetaState(null, true)
    val settings by rememberMetaSettings(online)
    if (!settings.enabled) return MetaState(null, true)
    val language by rememberLanguage()
    // A given query wins over the file's own; a pick may force another one.
    val query =
        remember(fileName, caption, showOnly, pick) {
            val base = known ?: MetaQuery.of(fileName, caption)
            (if (pick != null) pick.forcing(base, fileName) else base)?.let {
                if (showOnly) it.showOnly() else it
            }
        } ?: return MetaState(null, true)

    val peeked: MetaResult? =
        remember(query, language.tag, settings) {
            online.peek(query)
        }
    val peekedInfo = (peeked as? MetaResult.Found)?.info
    // The initial state is settled whenever the peek returned any answer, even a non-Found one, so
    // a cached miss never triggers a fetch. A change of query, language or own key restarts this
    // producer.
    val found by produceState(MetaState(peekedInfo, peeked != null), query, language.tag, settings.ownKey) {
        value = MetaState(peekedInfo, peeked != null)
        if (peeked != null) return@produceState
        val answer =
            withContext(Dispatchers.IO) {
                rememberLookupAnswer(online, query)
            }
        // Any answer other than Found settles the state with no info.
        value = MetaState((answer as? MetaResult.Found)?.info, true)
    }
    return found
}

@Composable
fun rememberMetaState(
    item: MediaItem,
    showOnly: Boolean = false,
): MetaState<MetaInfo> {
    val matched = rememberMatchedState(item, showOnly)
    return MetaState(matched.value?.let { m -> m.episode?.let { m.info.copy(episode = it) } ?: m.info }, matched.settled)
}

/**
 * True once the title's logo is in memory or its prefetch has finished; true at once when metadata
 * is off, and the settled flag of the metadata while there is none.
 */
@Composable
fun rememberTitleLogoReady(
    meta: MetaInfo?,
    metaSettled: Boolean,
): Boolean {
    val online = OnlineMetadata.current
    if (online == null) return true
    val enabled = online.settings.collectAsState().value.enabled
    if (!enabled) return true
    if (meta == null) return metaSettled
    // Checked synchronously, so a logo already in memory is ready from the first frame.
    val cached = remember(meta) { logoInMemory(online, meta) }
    val ready by produceState(cached, meta) {
        // A new meta starts from its own memory check, not the last meta's answer.
        value = cached
        if (value) return@produceState
        // A failed prefetch still ends in ready, so a title without a loadable logo never blocks
        // waiting callers.
        runCatching { prefetchTitleLogo(meta) }.onFailure { if (it is CancellationException) throw it }
        value = true
    }
    return ready
}

/** True when the title's logo answer is cached and, if it has a URL, its thumbnail and tone are known. */
private fun logoInMemory(
    online: OnlineMetadata,
    meta: MetaInfo,
): Boolean {
    val answer = online.peekLogo(meta) ?: return false
    val url = answer.url ?: return true // no URL: nothing left to load
    // Both checks must pass; a thumbnail without its tone still counts as not in memory.
    return Thumbnails.peekOnline(url, LOGO_PIXELS) != null && LogoTone.known(url) != null
}

@Composable
fun rememberMeta(
    item: MediaItem,
    showOnly: Boolean = false,
): MetaInfo? {
    val meta = rememberMatched(item, showOnly)
    return meta?.info
}

// Episodes of one season of a show: starts from the cached list, if any, and loads
// it on the IO dispatcher only when nothing was cached yet.
@Composable
fun rememberSeasonEpisodes(meta: MetaInfo?, season: Int): List<MetaEpisode>? {
    val online = OnlineMetadata.current ?: return null
    if (meta == null || meta.kind != MetaKind.Show) return null
    // The producer reruns whenever meta or season changes; callers see the cached list or null
    // until a load finishes.
    val listed by produceState(online.peekSeason(meta, season), meta, season) {
        // A new meta or season starts from its own cached list; only a miss loads.
        value = online.peekSeason(meta, season)
        if (value == null) {
            value = withContext(Dispatchers.IO) { runCatching { rememberSeasonEpisodes(online, meta, season) }.getOrNull() }
        }
    }
    return listed
}

@Composable
public fun MetaPicture(
    url: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    alignment: Alignment = Alignment.Center,
    maxWidth: Int = ONLINE_ART_WIDTH,
    contentDescription: String? = null,
    /** Called when the full image has finished fading in. */
    onShown: (() -> Unit)? = null,
    /** Called when the picture cannot be loaded. */
    onFailed: (() -> Unit)? = null,
) {
    // With no url or no client nothing is drawn and onFailed is not called.
    if (url == null) return
    val client = OnlineMetadata.current ?: return

    // The width the slot is actually drawn at can raise the decode size above maxWidth.
    var drawnWidth by remember { mutableIntStateOf(0) }
    // Before the first measure drawnWidth is 0, so a 480 default decodes at 480. A slot drawn 720
    // wide raises this to 720 and restarts the load effect.
    val effectiveMax = maxOf(maxWidth, drawnWidth)
    var bitmap by remember(url) {
        mutableStateOf<ImageBitmap?>(Thumbnails.peekSharp(url, effectiveMax, maxWidth))
    }
    // The blurred preview, skipped on television.
    val lowUrl = remember(url) { if (Motion.television) null else MetaImageSize.tiny(url) }
    var low by remember(url) {
        mutableStateOf(
            if (bitmap == null && lowUrl != null) Thumbnails.peekOnline(lowUrl, TINY_PICTURE_WIDTH) else null,
        )
    }
    // A full image already in memory starts visible; otherwise it fades in.
    val fade = remember(url) { Animatable(if (bitmap != null) 1f else 0f) }
    // Television is always treated as reduced motion.
    val reduced = if (Motion.television) true else rememberReducedMotion()
    // Under reduced motion images snap in instead of fading.
    val reducedAnim = reduced || Motion.reduced

    LaunchedEffect(url, effectiveMax) {
        bitmap?.let { held ->
            // A sharp copy already held at the size this slot asks for needs no new load.
            if (held.width >= Thumbnails.lighter(effectiveMax)) return@LaunchedEffect
        }
        val started = System.nanoTime()
        coroutineScope {
            suspend fun decode(u: String, effectiveMax: Int) =
                Thumbnails.load(client, u, effectiveMax, fallbackMax = maxWidth)

            if (bitmap == null && lowUrl != null) {
                // The blurred preview loads beside the sharp image, never ahead of it.
                val lowJob = launch {
                    val preview = decode(lowUrl, TINY_PICTURE_WIDTH)
                    // A preview never replaces a sharp image already held.
                    if (bitmap == null) low = preview
                }
                val sharp = decode(url, effectiveMax)
                // Once the sharp decode has returned, the preview load is no longer needed.
                lowJob.cancel()
                if (sharp != null) {
                    // A sharp image that arrives quickly needs no preview.
                    if ((System.nanoTime() - started) / 1_000_000 <= 600) low = null
                    bitmap = sharp
                } else {
                    onFailed?.invoke()
                }
            } else {
                val sharp = decode(url, effectiveMax)
                // Failure is only reported when nothing is held, so a smaller held image stays on
                // screen.
                if (sharp != null) bitmap = sharp else if (bitmap == null) onFailed?.invoke()
            }
        }
    }

    val lowAlpha = remember(url) { Animatable(if (low != null) 1f else 0f) }
    // Keyed on presence, so swapping one preview for another does not restart the fade.
    LaunchedEffect(low != null) {
        val l = low
        if (l != null && lowAlpha.value < 1f) {
            if (reducedAnim) lowAlpha.snapTo(1f) else lowAlpha.animateTo(1f, tween(TINY_FADE_MS))
        }
    }
    val shownNow = bitmap
    // Keyed on presence, so a larger image replacing a held one does not fade again.
    LaunchedEffect(shownNow != null) {
        if (shownNow != null && fade.value < 1f) {
            if (reducedAnim) fade.snapTo(1f) else fade.animateTo(1f, tween(REVEAL_MS))
        }
    }
    // The full image counts as shown once its fade has finished.
    val faded by remember(url) { derivedStateOf { fade.value >= 1f } }
    if (onShown != null) {
        // Fires again for a new url, but not when a sharp image replaces one already shown.
        LaunchedEffect(url, faded, shownNow != null) {
            if (faded && shownNow != null) onShown()
        }
    }

    Box(
        modifier.onSizeChanged { drawnWidth = it.width.takeIf { width -> width > 0 } ?: 0 },
        contentAlignment = Alignment.TopStart,
    ) {
        val l = low
        // The preview is dropped once the full image is fully opaque.
        if (l != null && !faded) {
            Image(
                l, contentDescription = null,
                modifier = Modifier.matchParentSize()
                    .graphicsLayer { this.alpha = lowAlpha.value }
                    .blur(TINY_BLUR),
                alignment = alignment, contentScale = contentScale,
                filterQuality = FilterQuality.Low,
            )
        }
        val s = shownNow
        if (s != null) {
            Image(
                s, contentDescription = contentDescription,
                modifier = Modifier.matchParentSize().graphicsLayer { this.alpha = fade.value },
                alignment = alignment, contentScale = contentScale,
                filterQuality = Thumbnails.drawFilter,
            )
        }
    }
}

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
    val covered = remember(url) { mutableStateOf(tv && url != null && Thumbnails.peekSharp(url, ONLINE_ART_WIDTH, ONLINE_ART_WIDTH) != null) }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // Once covered, the content leaves composition entirely and its state is dropped.
        if (!covered.value) {
            content()
        }
        // Remembered so the callback stays the same object across recompositions. Off TV nothing
        // ever covers the content.
        val onShown = if (tv) remember(covered) { { covered.value = true } } else null
        MetaPicture(url, Modifier.fillMaxSize(), maxWidth = ONLINE_ART_WIDTH, onShown = onShown)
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

/**
 * The title shown as its logo when one resolves, else the given [text], crossfading between them.
 * With online metadata off or unavailable it is just [text].
 * - [meta] the title whose logo to show; [maxWidth] and [maxHeight] bound the rendered logo.
 * - [settled] true once no more metadata can arrive, so a title without [meta] shows the name at once.
 * - [waitMs] how long a pending logo holds the title before the name shows. [skeletonHeight] is
 *   handed to the content so the logo box can keep a fixed height.
 */
@Composable
fun TitleArt(
    meta: MetaInfo?,
    maxWidth: Dp,
    maxHeight: Dp,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.BottomStart,
    settled: Boolean = false,
    waitMs: Long = LOGO_WAIT_MS,
    skeletonHeight: Dp = Dp.Unspecified,
    text: @Composable () -> Unit,
) {
    val online = com.telronix.online.OnlineMetadata.current
    val settings = online?.settings?.collectAsState()?.value
    val enabled = settings?.enabled ?: false

    // The resolved logo *answer* — a URL or a confirmed absence, NOT the bitmap. A cached answer is
    // peeked synchronously; otherwise it is looked up off the main thread.
    var answer by remember(meta, enabled) {
        mutableStateOf(
            if (meta == null || !enabled) null else online?.peekLogo(meta),
        )
    }
    LaunchedEffect(meta, enabled) {
        if (answer == null && meta != null && online != null && enabled) {
            val logoUrl = withContext(Dispatchers.IO) { resolveLogo(online, meta) }
            // Wrapping even a null URL makes answer non-null. That stops any further lookup for
            // this key and makes noLogo true.
            answer = LogoAnswer(logoUrl)
        }
    }

    // The decoded logo, peeked from the thumbnail cache and cleared the instant the URL changes.
    val url = answer?.url
    var logo by remember(url) {
        // Uses the same size, 500, as the load in the effect below.
        mutableStateOf(url?.let { com.telronix.data.Thumbnails.peekOnline(it, LOGO_PIXELS) })
    }
    // Latches a decode failure for THIS URL (keyed like `logo`, so a new URL resets it), so the name
    // shows instead of waiting on a logo that won't come.
    var failed by remember(url) { mutableStateOf(false) }
    LaunchedEffect(url) {
        if (url != null && logo == null && online != null) {
            val decoded =
                com.telronix.data.Thumbnails.online(url, LOGO_PIXELS, best = true) {
                    decodedLogo(online, url)
                }
            // A null result latches failed, and logo stays null for this URL.
            if (decoded == null) {
                failed = true
            } else {
                logo = decoded
            }
        }
    }
    // Whether this logo is bright, keyed like `logo`. Starts from LogoTone's known verdict for the URL;
    // otherwise it is computed off the main thread once the bitmap exists.
    val shown = logo
    // LogoTone::known may return null, and the effect below then computes the verdict.
    var bright by remember(url, shown) { mutableStateOf(url?.let(LogoTone::known)) }
    LaunchedEffect(url, shown) {
        if (url != null && shown != null && bright == null) {
            bright =
                withContext(Dispatchers.Default) { isLogoBright(url, shown) }
        }
    }

    // Whether a pending logo has waited long enough for the name to take over. Starts out true when
    // [waitMs] is not positive.
    val waited = remember { mutableStateOf(waitMs <= 0) }
    // Keyed on Unit, so the wait runs once for as long as this call stays in composition. A new
    // meta or waitMs does not restart it.
    LaunchedEffect(Unit) {
        if (waited.value) return@LaunchedEffect
        delay(waitMs)
        waited.value = true
    }

    // On a light background a bright logo is flattened to the theme's text color.
    val ink = com.telronix.ui.theme.Tone.text
    // A background with luminance above 0.5 counts as light.
    val isLight = com.telronix.ui.theme.Tone.background.luminance() > 0.5f
    val lightFlatten = if (isLight && bright == true) ColorFilter.tint(ink) else null

    // No logo can show: metadata is off, the decode failed, the answer has no URL, or a title without
    // metadata has settled.
    val noLogo =
        online == null || !enabled || failed || answer != null && url == null || meta == null && settled
    // The logo once decoded (and, on a light background, once its brightness is known); otherwise the
    // name when no logo can come or the wait is over, else the held state.
    val decoded = shown != null
    val judged = bright != null
    // On a dark background the logo shows as soon as it decodes. On a light one it also waits for
    // the brightness verdict, so a bright logo never appears before its tint is known.
    val forArt = if (isLight) decoded && judged else decoded
    val imminent = waited.value
    // The bitmap itself is the target state, so a changed logo crossfades like a change between
    // name and logo.
    val step: Any = when {
        // decoded means shown is non-null here.
        decoded && forArt -> shown!!
        // With no logo possible the name shows at once. Otherwise it waits out waitMs, and until
        // then Held keeps the slot.
        !decoded && (noLogo || imminent) -> TitleStep.Name
        else -> TitleStep.Held
    }
    Crossfade(
        targetState = step,
        modifier = modifier,
        animationSpec = com.telronix.ui.theme.Motion.standard(),
        label = "titleArt",
    ) { given ->
        titleArtContent(given, lightFlatten, maxWidth, maxHeight, alignment, text, skeletonHeight)
    }
}

/** Shimmering placeholder sized like a logo. */
@Composable
private fun LogoSkeleton(maxWidth: Dp, alignment: Alignment, modifier: Modifier) {
    val shimmer = rememberShimmer()
    Box(modifier, contentAlignment = alignment) {
        // The bar takes two thirds of the available width, but never more than two thirds of
        // maxWidth. With maxWidth 240dp, it is at most 158.4dp wide.
        SkeletonBox(
            shimmer,
            Modifier.fillMaxWidth(LOGO_SKELETON_SHARE)
                .widthIn(max = maxWidth * LOGO_SKELETON_SHARE)
                .fillMaxHeight(0.86f),
            RoundedCornerShape(Corner.medium),
        )
    }
}

@Composable
private fun LogoImage(
    picture: ImageBitmap,
    tint: ColorFilter?,
    maxWidth: Dp,
    maxHeight: Dp,
    alignment: Alignment,
) {
    // A zero-height bitmap would divide by zero, so height counts as at least 1. A 300×100 picture
    // gives a ratio of 3.0.
    val ratio = picture.width.toFloat() / picture.height.coerceAtLeast(1)
    Box(Modifier.fillMaxWidth(), contentAlignment = alignment) {
        // The inner box caps both dimensions, and the full-width outer box lets the alignment
        // place that capped box horizontally.
        Box(Modifier.sizeIn(maxWidth = maxWidth, maxHeight = maxHeight), contentAlignment = alignment) {
            Image(
                picture, contentDescription = null, filterQuality = Thumbnails.drawFilter,
                contentScale = ContentScale.Fit, alignment = alignment, colorFilter = tint,
                // A box wider than the picture is bounded by its height first.
                modifier = Modifier.aspectRatio(ratio, maxWidth / maxHeight > ratio),
            )
        }
    }
}

// This file shows one part of the top-level declarations in Meta.kt. It covers the cached
// title logo lookup, the title logo image view, and the prefetching of title logos for a list.
// Used here, declared in other parts:
//   @Composable private fun LogoImage(picture: ImageBitmap, tint: ColorFilter?, maxWidth: Dp, maxHeight: Dp, alignment: Alignment)
//   @Composable private fun PrefetchBackdrops(items: List<Pair<MediaItem, Boolean>>, current: Int)
//   suspend fun prefetchTitleLogo(item: MediaItem, showOnly: Boolean)

/**
 * A cached title-logo lookup for icon overlays.
 * null unless the feature is on and the cache already holds both the logo bitmap and
 * [LogoTone]'s bright/dark read for its URL.
 */
@Composable
fun rememberCachedTitleLogo(meta: MetaInfo?): TitleLogo? {
    val online = OnlineMetadata.current ?: return null
    val settings = online.settings.collectAsState().value
    // The cache peek is not observed, so a logo cached later only shows once meta or the enabled
    // flag changes.
    return remember(meta, settings.enabled) {
        val url = if (meta == null || !settings.enabled) null else online.peekLogo(meta)?.url
        val picture = url?.let { Thumbnails.peekOnline(it, LOGO_PIXELS) }
        val bright = url?.let { LogoTone.known(it) }
        if (picture == null || bright == null) null else TitleLogo(picture, bright)
    }
}

/**
 * A cached title logo as an icon overlay. No fetching here — callers gate on
 * [rememberCachedTitleLogo] or [PrefetchTitleLogos]. A bright logo is tinted with the text
 * color on a light background.
 */
@Composable
fun TitleLogoImage(
    logo: TitleLogo,
    maxWidth: Dp,
    maxHeight: Dp,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.BottomStart
) {
    val isLight = Tone.background.luminance() > 0.5f
    val tint = if (isLight && logo.bright) ColorFilter.tint(Tone.text) else null
    Box(modifier = modifier) { LogoImage(logo.picture, tint, maxWidth, maxHeight, alignment) }
}

/**
 * Prefetches title logos for a list of items, starting at [from] and wrapping around the list.
 * Also prefetches the backdrops. Nothing is fetched when the feature is off.
 */
@Composable
fun PrefetchTitleLogos(items: List<Pair<MediaItem, Boolean>>, from: Int = 0) {
    // This runs before the early returns, so backdrops are prefetched even without online metadata
    // or with the feature off.
    PrefetchBackdrops(items, from)
    val online = OnlineMetadata.current ?: return
    val settings = online.settings.collectAsState().value
    if (!settings.enabled || items.isEmpty()) return
    // from is read once when the effect starts, so changing it alone never restarts the loop; only
    // a new items list does.
    val start = rememberUpdatedState(from)
    LaunchedEffect(items) {
        // The empty-list return above keeps the upper bound at zero or more; coerceIn would throw
        // otherwise. With 5 items and from = 3, logos are fetched for items 3, 4, 0, 1, 2.
        val base = start.value.coerceIn(0, items.size - 1)
        for (step in items.indices) {
            val (item, show) = items[(base + step) % items.size]
            prefetchTitleLogo(item, show)
        }
    }
}

/**
 * Prefetches the wide backdrops of the cards ahead of the focused one,
 * resolving each card's metadata for its wide URL. With light thumbnails or
 * on TV it warms the next card only.
 */
@Composable
private fun PrefetchBackdrops(
    items: List<Pair<MediaItem, Boolean>>,
    current: Int,
) {
    if (items.size < 2) return
    // Keyed on items and focus, so moving focus cancels the pending prefetch and starts anew.
    LaunchedEffect(items, current) {
        // One step ahead with light thumbnails or on TV, two otherwise.
        val cards = if (Thumbnails.light || Motion.television) 1 else 2
        // Capped at size - 1 so the focused card itself is never fetched again; with 2 items only
        // one card is ahead.
        val ahead = minOf(cards, items.size - 1)
        for (step in 1..ahead) {
            // Indices wrap past the end, so with 5 items and current 4 the next card is index 0; a
            // negative current counts as 0.
            val (item, showOnly) = items[(current.coerceAtLeast(0) + step) % items.size]
            prefetchBackdrop(metaFor(item, showOnly)?.wideUrl, item.thumbnailFileId)
        }
    }
}

/**
 * Metadata for a media item: the cached result if there is one, otherwise a
 * lookup on the IO dispatcher whose failures yield null. A correction's title
 * and poster pick shape the query; [showOnly] restricts it to shows.
 */
private suspend fun metaFor(dir: MediaItem, showOnly: Boolean): MetaInfo? {
    val meta = OnlineMetadata.current ?: return null
    if (!meta.settings.value.enabled) return null
    val correction = VideoCorrections.state.value[dir.id]
    // A corrected title replaces both the parsed name and the caption.
    val correctedTitle = correction?.title
    var query = MetaQuery.of(correctedTitle ?: dir.nameForParsing, if (correctedTitle != null) null else dir.caption)
        .let { q ->
            correction?.pick?.forcing(q, correctedTitle ?: dir.title) ?: q
        }
    if (showOnly) {
        query = query?.showOnly()
    }
    // A null query at either step means no metadata.
    val resolved = query ?: return null

    (meta.peek(resolved) as? MetaResult.Found)?.info?.let { return it }

    val found = withContext(Dispatchers.IO) {
        runCatching { meta.lookup(resolved) }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    }
    return (found as? MetaResult.Found)?.info
}

/** Resolves the item's metadata and prefetches its title logo. */
suspend fun prefetchTitleLogo(item: MediaItem, showOnly: Boolean) {
    metaFor(item, showOnly)?.let { prefetchTitleLogo(it) }
}

/**
 * Fetch the title logo and work out its tone ahead of time, so [LogoTone] already knows
 * whether the logo is bright when something draws it. A url already known to the metadata
 * is used as is; otherwise it is looked up, and a failed lookup counts as no logo.
 */
suspend fun prefetchTitleLogo(info: MetaInfo) {
    val meta = OnlineMetadata.current ?: return
    val known = meta.peekLogo(info)
    val url = (
        if (known != null) known.url
        else withContext(Dispatchers.IO) { runCatching { meta.logo(info) }.getOrNull() }
        ) ?: return
    // A cached picture is used first, so a fetch happens only on a miss.
    val picture = Thumbnails.peekOnline(url, LOGO_PIXELS)
        ?: Thumbnails.online(url, LOGO_PIXELS, true) { meta.image(url) }
        ?: return
    if (LogoTone.known(url) != null) return
    withContext(Dispatchers.Default) { LogoTone.of(url, picture) }
}

// Samples every 7th pixel and averages the luminance of the mostly opaque ones,
// weighted by their alpha.
internal fun isBrightLogo(picture: ImageBitmap): Boolean {
    val pixels = IntArray(picture.width * picture.height)
    picture.readPixels(pixels)
    var light = 0.0
    var opaque = 0.0
    for (i in pixels.indices step LOGO_SAMPLE_STEP) {
        val pixel = pixels[i]
        val alpha = (pixel ushr 24 and 0xff) / 255.0
        if (alpha <= 0.5) continue
        val red = (pixel shr 16 and 0xff) / 255.0
        val green = (pixel shr 8 and 0xff) / 255.0
        val blue = (pixel and 0xff) / 255.0
        // Rec. 709 luma weights: pure green at full alpha scores 0.7152, just under the 0.72 cut,
        // so it is not bright.
        light += (0.2126 * red + 0.7152 * green + 0.0722 * blue) * alpha
        opaque += alpha
    }
    // With no sampled pixel above half alpha the logo counts as not bright, and the guard avoids
    // dividing by zero.
    return opaque > 0 && light / opaque > BRIGHT_LOGO
}

// --- Rendering ---------------------------------------------------------------

/**
 * Renders the title-art content for the current [picture]:
 *
 * - an [ImageBitmap] is drawn as the logo image;
 * - [TitleStep.Name] shows the title as [text];
 * - anything else shows a skeleton placeholder. The title [text] is laid out
 *   invisibly and without semantics behind it, so the block keeps the height of
 *   the title text; [skeletonHeight], when specified, sets a minimum height.
 */
@Composable
@Suppress("LongParameterList")
private fun titleArtContent(
    picture: Any,
    tint: ColorFilter?,
    maxWidth: Dp,
    maxHeight: Dp,
    alignment: Alignment,
    text: @Composable () -> Unit,
    skeletonHeight: Dp,
) {
    when (picture) {
        is ImageBitmap -> LogoImage(picture, tint, maxWidth, maxHeight, alignment)

        // Matched by equality, so any other step falls through to the skeleton.
        TitleStep.Name -> text()

        else ->
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .then(if (skeletonHeight.isSpecified) Modifier.heightIn(min = skeletonHeight) else Modifier),
                contentAlignment = alignment,
            ) {
                // Alpha 0 still measures and places the title, so the box takes its height without
                // drawing it; clearing semantics keeps screen readers from announcing a title
                // nobody can see.
                Box(Modifier.alpha(0f).clearAndSetSemantics {}) { text() }
                // matchParentSize takes the box's size after the other children are measured, so
                // the skeleton covers the text height or skeletonHeight without growing the box.
                LogoSkeleton(maxWidth, alignment, Modifier.matchParentSize())
            }
    }
}

/** What the title slot shows while there is no logo: the name, or nothing yet (held). */
internal enum class TitleStep { Name, Held }

/** A title logo ready to draw, and whether it is bright. */
class TitleLogo(val picture: ImageBitmap, val bright: Boolean)

private const val HERO_LOGO_BUDGET_MS = 1_500L

suspend fun completeFeatured(
  candidates: List<FeaturedPick>,
  scope: CoroutineScope,
  limit: Int = 5,
): Set<String> {
  val meta = OnlineMetadata.current ?: return emptySet()
  // Disabled metadata or no candidates means no keys come back.
  if (!meta.settings.value.enabled || candidates.isEmpty()) return emptySet()
  val started = TimeSource.Monotonic.markNow()
  // Each candidate's query takes the user's correction for its item into account.
  val corrections = VideoCorrections.state.value
  val targets = candidates.associate { pick ->
    pick.key to featuredTarget(pick, corrections[pick.item.id])
  }
  val withLogos = withContext(Dispatchers.IO) {
    HomeFeatured.completeKeys(
      // Picks the cache shows refused, incomplete or unmatched drop out; the rest are looked up and matched.
      candidates = candidates.filter(featuredKnownPredicate(targets, meta)),
      isChecked = { key -> targets[key]?.let { target -> meta.cached(target.query) } != null },
      complete = featuredAskPredicate(targets, meta),
      scope = scope,
      backgroundDispatcher = Dispatchers.IO,
      limit = limit,
    )
  }
  // Prefetch the top pick's title logo within what is left of the time budget.
  val hero = candidates.firstOrNull { it.key in withLogos }
  val heroQuery = hero?.let { targets[it.key]?.query }
  // The budget counts from the start of the call, so key completion spends it first: if that took
  // 1,200 ms, the logo gets 300 ms, and none once 1,500 ms have passed.
  val left = HERO_LOGO_BUDGET_MS - started.elapsedNow().inWholeMilliseconds
  if (heroQuery != null && left > 0L) {
    withTimeoutOrNull(left) {
      try {
        val info = withContext(Dispatchers.IO) { meta.info(heroQuery) }
        if (info != null) prefetchTitleLogo(info)
      } catch (e: CancellationException) {
        // Rethrowing lets the timeout and the caller's cancellation end the block; any other
        // failure only drops the logo prefetch, never the result.
        throw e
      } catch (e: Exception) {
      }
    }
  }
  return withLogos
}

/**
 * Builds the lookup target of a featured pick: its metadata query, narrowed to shows for show
 * picks, the parsed episode name and whether the user marked the match as wrong.
 */
private fun featuredTarget(pick: FeaturedPick, correction: VideoCorrection?): FeaturedTarget {
  val item = pick.item
  val renamed = correction?.title
  // The clean title is what seeds the lookup: a renamed file opens its real title's art.
  val metadataQuery = if (renamed != null) MetaQuery.of(renamed, null) else item.metaQuery
  // A correction's poster pick may force the query, named after the corrected title or the
  // item's own.
  val predecided = correction?.pick?.forcing(metadataQuery, renamed ?: item.title) ?: metadataQuery
  // A null query stays null for show picks too.
  val query = predecided?.let {
    if (pick.isShow) it.showOnly() else it
  }
  val name = SeriesShelf.episodeOf(item, onlyThis(item, correction))
  // A video kept out of the metadata has no query, so nothing is asked for it.
  return FeaturedTarget(item, query.takeIf { correction?.excluded != true }, name, correction?.wrongMatch == true)
}
