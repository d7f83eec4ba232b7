package com.telronix.ui.online

import androidx.compose.animation.Crossfade
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import com.telronix.online.LogoAnswer
import com.telronix.online.MetaInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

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
    waitMs: Long = 2500L,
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
        mutableStateOf(url?.let { com.telronix.data.Thumbnails.peekOnline(it, 500) })
    }
    // Latches a decode failure for THIS URL (keyed like `logo`, so a new URL resets it), so the name
    // shows instead of waiting on a logo that won't come.
    var failed by remember(url) { mutableStateOf(false) }
    LaunchedEffect(url) {
        if (url != null && logo == null && online != null) {
            val decoded =
                com.telronix.data.Thumbnails.online(url, 500, best = true) {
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
        com.telronix.ui.components.TitleArt(
            logo = given as? androidx.compose.ui.graphics.ImageBitmap,
            maxWidth = maxWidth,
            maxHeight = maxHeight,
            alignment = alignment,
            text = text,
            skeletonHeight = skeletonHeight,
            tint = lightFlatten,
        )
    }
}
