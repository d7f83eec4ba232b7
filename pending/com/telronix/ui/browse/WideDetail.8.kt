/*
 * Lays out a wide detail page for one media item inside a BoxWithConstraints. The available width
 * picks the side gutter, whether a second facts column appears, and the hero size, and height also
 * feeds the hero and logo sizes. Each section is wrapped once as a composable lambda, so the same
 * block can sit in the hero band for a single column or in the body's wider column for two
 * columns. The page content is composed only when firstPaint is true. Its scroll state is also
 * handed to the backdrop's graphics layer. The back button is composed after it in every case.
 */
package com.telronix.ui.browse

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.MediaFacts
import com.telronix.data.MediaItem
import com.telronix.data.ParsedName
import com.telronix.data.WatchPoint
import com.telronix.i18n.Messages
import com.telronix.online.MetaExtras
import com.telronix.online.MetaInfo
import com.telronix.ui.components.BackdropSource
import com.telronix.ui.components.EdgeBackdrop
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.online.MoreLikeThisRow
import com.telronix.ui.online.MetaState
import com.telronix.ui.online.TrailerLauncher
import com.telronix.ui.theme.Tone

// Content of the wide detail page: hero band, body columns and the back button.
@Composable
private fun BoxWithConstraintsScope.wideDetailBody(
    margin: Dp?,
    firstPaint: Boolean,
    scroll: ScrollState,
    s: Messages,
    onClose: () -> Unit,
    eyebrow: String,
    holdsTitle: Boolean,
    metaState: MetaState,
    heading: String,
    meta: MetaInfo?,
    parsed: ParsedName?,
    item: MediaItem,
    facts: MediaFacts,
    chatTitle: String,
    extrasState: MetaState,
    holdMetaLines: Boolean,
    yearInFacts: Boolean,
    metaComing: Boolean,
    watched: WatchPoint?,
    finished: Boolean,
    trailers: TrailerLauncher,
    primary: DetailRow,
    firstAction: FocusRequester,
    quick: List<DetailRow>,
    extrasComing: Boolean,
    overview: String,
    holdSynopsis: Boolean,
    extras: MetaExtras?,
    metaOverview: String,
    holdCast: Boolean,
    onPickCopy: (String) -> Unit,
    copyStarted: (String) -> Unit,
    bookmarks: List<WatchPoint>,
    onOpenBookmark: (WatchPoint) -> Unit,
    reduced: Boolean,
    source: BackdropSource,
    onOpenItem: (MediaItem) -> Unit,
    episodesAt: BringIntoViewRequester,
    rest: List<MediaItem>,
    lookupsOn: Boolean,
) {
    val roomy = maxWidth >= ROOMY
    // A non-null margin from the caller overrides the width-based side margin of 56 or 36 dp.
    val side = margin ?: if (roomy) 56.dp else 36.dp
    // Takes the larger of the side margin and half of the width beyond TitlePageContentMax, which
    // centres content at that maximum. A window 400 dp wider than the maximum gets 200 dp on each
    // side, unless side is larger; a narrower window makes the second term negative, so side wins.
    val gutter = maxOf(side, (maxWidth - TitlePageContentMax) / 2)
    // Wide windows pair the main column with a facts column.
    val twoColumn = maxWidth >= TWO_COLUMN
    // The hero band takes a share of the window height, clamped per layout.
    val heroHeight = if (twoColumn)
        (maxHeight * 0.46f).coerceIn(TWO_COLUMN_HERO_MIN, TWO_COLUMN_HERO_MAX)
    else
        (maxHeight * 0.74f).coerceIn(HERO_MIN, HERO_MAX)
    // Taller logo on roomy, tall windows.
    val logoHeight = if (roomy && maxHeight >= TALL_WINDOW) 150.dp else 120.dp

    // Each block lambda captures its arguments here. The branches below call every block at most
    // once per layout: facts, actions, overview, cast and copies appear in exactly one of the two
    // branches, and the title always appears.
    val titleBlock: @Composable () -> Unit = {
        wideDetailTitle(eyebrow, logoHeight, holdsTitle, roomy, metaState, heading, meta)
    }
    val factsBlock: @Composable () -> Unit = {
        wideDetailFacts(meta, parsed, item, facts, chatTitle, s, extrasState, holdMetaLines, yearInFacts, metaComing, watched, finished)
    }
    val actionsBlock: @Composable () -> Unit = {
        wideDetailActions(item, s, trailers, primary, firstAction, quick, extrasComing)
    }
    val overviewBlock: @Composable () -> Unit = {
        wideDetailOverview(overview, holdSynopsis, twoColumn, extras, metaComing, metaOverview, meta)
    }
    val castBlock: @Composable () -> Unit = {
        wideDetailCast(meta, extras, holdCast, extrasComing)
    }
    val copiesBlock: @Composable () -> Unit = {
        wideDetailCopies(item, onPickCopy, chatTitle, copyStarted, bookmarks, onOpenBookmark)
    }

    // When firstPaint is false, nothing but the back button is composed.
    if (firstPaint) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll),
        ) {
            // heightIn(min) lets the hero grow past heroHeight when the title, facts and actions
            // stacked inside it need more room.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = heroHeight),
            ) {
                // matchParentSize makes the backdrop fill whatever height the Box settles on
                // without affecting that size. The layer lambda hands reduced and the scroll state
                // to wideBackdropLayer.
                EdgeBackdrop(
                    source = source,
                    modifier = Modifier
                        .matchParentSize()
                        .graphicsLayer { wideBackdropLayer(reduced, scroll, this) },
                    bottomScrim = 0.25f,
                )
                // widthIn comes before fillMaxWidth, so the text column fills the width but never
                // exceeds HERO_TEXT. Swapping the two would change how the cap applies.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = gutter, top = HERO_TOP, end = gutter, bottom = 12.dp)
                        .widthIn(max = HERO_TEXT)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    titleBlock()
                    // In one column, facts and actions sit under the title.
                    if (!twoColumn) {
                        factsBlock()
                        actionsBlock()
                    }
                }
            }
            // The body uses the same gutter as the hero text, so both edges line up.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = gutter, top = 24.dp, end = gutter, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(36.dp),
            ) {
                if (twoColumn) {
                    // Facts, actions, overview and cast on the wider column,
                    // heading, people and detailed facts on the narrower one.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(COLUMN_GAP_WIDE),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The wide column gets weight 0.6. The Row's COLUMN_GAP_WIDE spacing is
                        // taken out before the weights split what remains.
                        Column(
                            modifier = Modifier.weight(0.6f),
                            verticalArrangement = Arrangement.spacedBy(24.dp),
                        ) {
                            factsBlock()
                            actionsBlock()
                            overviewBlock()
                            castBlock()
                        }
                        // 1f - 0.6f keeps the two weights summing to one. Changing the left weight
                        // without this would leave unused width or squeeze the columns.
                        Column(
                            modifier = Modifier.weight(1f - 0.6f),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(
                                s.detailHeading,
                                style = MaterialTheme.typography.titleMedium,
                                color = Tone.text,
                                fontWeight = FontWeight.SemiBold,
                            )
                            MetaPeopleLine(extras)
                            // The null argument and showTitle = false are passed because the
                            // heading Text above already titles this column.
                            DetailFacts(
                                item, facts, s, null, tuned = true,
                                showTitle = false, showContainer = true,
                            )
                        }
                    }
                    // Copies sit outside the Row, so they span the full body width below both
                    // columns.
                    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                        copiesBlock()
                    }
                } else {
                    // Story and copies beside the facts.
                    StoryBesideFacts(
                        story = { overviewBlock(); copiesBlock() },
                        facts = { DetailFacts(item, facts, s, tuned = roomy, showContainer = true) },
                    )
                    // In a single column, cast follows the story and facts pair instead of sitting
                    // under the overview.
                    castBlock()
                }
                // The bring-into-view requester lets a caller holding episodesAt scroll the
                // seasons into view within this scrolling column. Its width limit follows the
                // layout choice.
                SeasonsSection(
                    item, meta, extras, onOpenItem,
                    Modifier.bringIntoViewRequester(episodesAt),
                    if (twoColumn) TitlePageContentMax else SEASONS_LIST_MAX,
                )
                // This row needs both the matched metadata and the extras, so it is skipped until
                // both are non-null.
                if (meta != null && extras != null) {
                    MoreLikeThisRow(meta, extras, onOpenItem)
                }
                // The divider and chips appear only when rest has items, so an empty list leaves
                // no stray divider.
                if (rest.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                        HorizontalDivider(color = Tone.outline)
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            flowRowChips(rest)
                        }
                    }
                }
                // Shows what the online lookup matched the file to.
                if (lookupsOn) {
                    // There are three cases. Metadata with a year gives detailMatchedAs with the
                    // title and the year as text. Metadata without a year gives
                    // detailMatchedAsNoYear. No metadata falls back to detailFromFileName.
                    val note = meta?.let {
                        it.year?.let { y -> s.detailMatchedAs(it.title, y.toString()) }
                            ?: s.detailMatchedAsNoYear(it.title)
                    } ?: s.detailFromFileName
                    Text(
                        note,
                        style = MaterialTheme.typography.labelMedium,
                        color = Tone.muted,
                    )
                }
            }
        }
    }
    // The back button sits outside the firstPaint check, so it is always shown. Because it is
    // composed last in the Box scope, it draws above the scrolling page at the top-left corner.
    PageDiscButton(
        TmIcons.arrowBack,
        s.commonBack,
        onClose,
        Modifier.align(Alignment.TopStart).padding(16.dp),
    )
}
