package com.telronix.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.ui.components.isTouch
import com.telronix.ui.components.revealFromTop
import com.telronix.ui.components.riseIn
import com.telronix.ui.theme.rememberReducedMotion

/** Detail page as one scrollable column: the title over the backdrop, then facts,
 * actions, copies, synopsis and bookmarks, then the content below the fold. */
@Composable
private fun StackedLayout(page: DetailPage, holds: Holds, width: Dp, height: Dp) {
    val scroll = rememberScrollState()
    // Attached to the below-the-fold content and handed to the episodes button, so that button can
    // scroll that content into view.
    val episodes = remember { BringIntoViewRequester() }
    val reduced = rememberReducedMotion()
    val touch = isTouch()

    val backdropHeight = tallBackdropHeight(width, height, holds.onlineBackdrop)

    Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
        // The minimum height lets a tall title grow the box. The clip keeps the scaled backdrop
        // from drawing outside it.
        Box(Modifier.fillMaxWidth().heightIn(min = backdropHeight).clipToBounds()) {
            PageBackdrop(
                artwork = page.source,
                modifier = Modifier.matchParentSize().graphicsLayer {
                    // The qualified target is needed because inside `with` a bare `alpha` resolves
                    // to the computed value's own property. The lambda runs in the draw phase, so
                    // scrolling changes alpha and scale without recomposing.
                    with(stackedLayoutGraphics(reduced, scroll, size.height)) {
                        this@graphicsLayer.alpha = alpha
                        scaleX = scale
                        scaleY = scale
                    }
                },
            )
            Column(
                riseIn(
                    Modifier
                        .align(Alignment.BottomStart)
                        .windowInsetsPadding(WindowInsets.safeDrawing)
                        .padding(start = 16.dp, top = backdropHeight * .4f, end = 16.dp),
                    0,
                    touch,
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                TitleBlock(page, holds)
            }
        }
        // Only side insets apply here, because the title block above already pads for the full
        // safe-drawing area.
        Column(
            Modifier
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // A zero-height first child, so spacedBy adds a 16dp gap above the first block.
            Spacer(Modifier.height(0.dp))
            Column(revealFromTop(Modifier), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Facts, actions, copies and synopsis rise in one after another.
                Box(riseIn(Modifier, 1, touch)) { FactsBlock(page, holds) }
                Box(riseIn(Modifier, 2, touch)) { Actions(page, holds, true, episodesButton(page.item, page.meta, episodes), true) }
                Box(riseIn(Modifier, 3, touch)) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Versions(page.item, page.onPickCopy, page.chatTitle, page.copyStarted)
                        TelegramQualityLine(page.item)
                    }
                }
                // The synopsis slot is shown when there is a synopsis or the slot is held.
                if (synopsisOf(page) != null || holds.synopsis) {
                    Box(riseIn(Modifier, 4, touch)) {
                        // Shows loading until the metadata state has settled.
                        SynopsisSlot(synopsisOf(page), loading = !page.metaState.settled, hovering = holds.synopsis)
                    }
                }
                ProtectedNote(page.item)
                DetailBookmarks(page.bookmarks, page.onOpenBookmark)
            }
            BelowTheFold(page, holds, Modifier.bringIntoViewRequester(episodes))
            MoreActions(page)
            // With spacedBy this leaves 16 + 24 = 40dp below the last actions.
            Spacer(Modifier.height(24.dp))
        }
    }
}
