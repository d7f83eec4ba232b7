package com.telronix.ui.online

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import com.telronix.data.MediaItem
import com.telronix.data.PosterPick
import com.telronix.data.Thumbnails
import com.telronix.online.MetaInfo
import com.telronix.online.MetaQuery
import com.telronix.online.MetaResult
import com.telronix.online.OnlineMetadata
import com.telronix.ui.components.rememberLanguage
import com.telronix.ui.components.rememberMetaSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The title's metadata: whatever is already cached comes back at once, anything else is fetched
 * off the main thread and settles the state when it answers.
 */
@Composable
private fun rememberLookup(
    fileName: String,
    caption: String,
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
    val peek0 = (peeked as? MetaResult.Found)?.info
    // The initial state is settled whenever the peek returned any answer, even a non-Found one, so
    // a cached miss never triggers a fetch. A change of query, language or own key restarts this
    // producer.
    val found by produceState(MetaState(peek0, peeked != null), query, language.tag, settings.ownKey) {
        value = MetaState(peek0, peeked != null)
        if (peek0 != null) return@produceState
        val answer =
            withContext(Dispatchers.IO) {
                online.fetch(query)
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
    return MetaState(matched.value?.info, matched.settled)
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
        if (value) return@produceState
        // A failed prefetch still ends in ready, so a title without a loadable logo never blocks
        // waiting callers.
        runCatching { prefetchTitleLogo(meta) }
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
    return Thumbnails.peekOnline(url, 500) != null && LogoTone.known(url) != null
}

@Composable
fun rememberMeta(
    item: MediaItem,
    showOnly: Boolean = false,
): MetaInfo? {
    val meta = rememberMatched(item, showOnly)
    return meta?.info
}
