package com.telronix.ui.browse

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.ui.components.isTouch
import com.telronix.ui.components.revealFromTop
import com.telronix.ui.components.riseIn
import kotlinx.coroutines.delay

// Cinema-style detail page: backdrop, title, facts, synopsis, actions and bookmarks, with focus
// placed on the first action when it opens.
@Composable
private fun CinemaLayout(page: DetailPage, holds: Holds, height: Dp) {
    val tv = !isTouch()
    val scroll = rememberScrollState()
    val episodes = remember { BringIntoViewRequester() }
    val side = if (tv) 56.dp else 28.dp
    // Kept in pixels because scroll.value is in pixels; the backdrop reaches its darkest after
    // scrolling 60% of the screen height.
    val dimOver = with(LocalDensity.current) { (height * 0.6f).toPx() }
    Box(Modifier.fillMaxSize()) {
        PageBackdrop(
            page.source,
            Modifier
                .align(Alignment.TopEnd)
                .fillMaxWidth(1f)
                .fillMaxHeight(0.74f)
                .graphicsLayer { cinemaScrollLayer(scroll, dimOver) },
            true,
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = side),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = height * 0.68f)
                    .revealFromTop(),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.Bottom),
            ) {
                Spacer(Modifier.height(if (tv) 24.dp else 12.dp))
                Column(
                    Modifier.fillMaxWidth(0.55f),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Box(Modifier.riseIn(0, !tv)) { TitleBlock(page, holds) }
                    Box(Modifier.riseIn(1, !tv)) { FactsBlock(page, holds) }
                    SynopsisSlot(
                        synopsis = synopsisOf(page),
                        loading = !page.metaState.settled,
                        revealOnFocus = holds.synopsis,
                        textStyle = MaterialTheme.typography.bodyLarge,
                        maxLines = if (tv) 3 else 2,
                    )
                    ProtectedNote(page.item)
                }
                Column(
                    Modifier.riseIn(2, !tv),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Actions(page, holds, onEpisodes = episodesButton(page.item, page.meta, episodes), headlineOnly = tv)
                    Versions(
                        item = page.item,
                        onPickCopy = page.onPickCopy,
                        chatTitle = page.chatTitle,
                        copyStarted = page.copyStarted,
                    )
                    TelegramQualityLine(page.item)
                }
                Spacer(Modifier.height(if (tv) 8.dp else 4.dp))
            }
            Box(Modifier.widthIn(max = 720.dp), contentAlignment = Alignment.TopStart) {
                DetailBookmarks(page.bookmarks, page.onOpenBookmark)
            }
            // The episodes button scrolls this section into view through the shared requester.
            BelowTheFold(page, holds, Modifier.bringIntoViewRequester(episodes))
            if (tv) MoreActions(page)
            Spacer(Modifier.height(24.dp))
        }
    }
    val back = LocalDetailReturn.current
    // Restored back-stack focus wins; otherwise focus the first action, then scroll back to the top.
    LaunchedEffect(page.item.id) {
        // The scroll reset is skipped too, so a restored position is not overwritten.
        if (tookFocus(back)) return@LaunchedEffect
        // requestFocus throws when the requester is not attached to a node; the failure is dropped
        // so the scroll reset still runs.
        runCatching { page.firstAction?.requestFocus() }
        // Requesting focus can scroll the column to bring the action into view, so wait briefly
        // and then put the page back at the top.
        delay(120)
        scroll.scrollTo(0)
    }
}

// Cinema scroll parallax, read straight off the scroll value at draw time so the hero sinks and
// dims as you descend.
private fun GraphicsLayerScope.cinemaScrollLayer(scroll: ScrollState, dimOver: Float) {
    val scrollValue = scroll.value
    // Fraction of the dim distance scrolled, capped at 1. Example: dimOver 960px and scroll 480px
    // give 0.5, so alpha is 0.725 and the backdrop shifts down 192px; past 960px alpha stays at
    // 0.45.
    val fraction = (scrollValue / dimOver).coerceAtMost(1f)
    translationY = scrollValue * 0.4f
    alpha = 1f - 0.55f * fraction
}
