/*
 * Builds the action menu for a series tile and shows it as a dialog of tappable rows. ShowMenu
 * turns the series, its watch state and the optional callbacks in ShowActions into a list of
 * MenuLine rows. It shows either the regular actions or, once the mark flag is set, one row per
 * episode-mark choice. MenuCard draws those rows with a title, an optional subtitle or empty
 * message, and a Cancel row at the end. A FocusRequester joins the first row to a delayed focus
 * request on non-touch devices. MenuRow draws each row and fills its background while it shows
 * visible focus.
 */
package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.telronix.data.Series
import com.telronix.data.SeriesSeason
import com.telronix.data.ShowMarks
import com.telronix.i18n.Messages
import com.telronix.ui.components.isTouch
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Floating
import com.telronix.ui.theme.FloatingTone
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.floatingBorder
import kotlinx.coroutines.delay

/**
 * Together with FOCUS_TRY_MS this allows at most 6 focus requests spaced 60 ms apart, so seating
 * focus gives up after about 360 ms.
 */
private const val FOCUS_TRIES = 6
private const val FOCUS_TRY_MS = 60L

/**
 * Action menu for a series tile ([ShowActions]); in mark mode it lists
 * the episode-mark choices from [ShowMarks].
 */
@Composable
fun ShowMenu(
    series: Series,
    watch: SeriesWatch,
    actions: ShowActions,
    onDismiss: () -> Unit,
    season: SeriesSeason? = null,
    marksOnly: Boolean = false,
    onOpen: (() -> Unit)? = null,
) {
    val s = LocalStrings.current
    // The mark-mode state and the mark choices are remembered across
    // recompositions.
    val key = series.key
    // Keyed on the series key, so the flag resets to marksOnly when a different series is shown.
    // Within this function only the mark row changes it, and only to true.
    var marks by remember(key) { mutableStateOf(marksOnly) }
    // Recomputed only when series, season or watch changes; the bound reference
    // watch::finishedEpisode lets ShowMarks ask this watch object which episodes are finished.
    val choices = remember(series, season, watch) {
        ShowMarks.choices(series, season, watch::finishedEpisode)
    }
    // In mark mode each choice becomes one row with a check icon if it marks episodes watched and
    // a close icon if it unmarks them; the detail line shows the choice's episode count.
    val lines = if (marks) {
        choices.map { choice ->
            MenuLine(
                markLabel(choice, s),
                if (choice.watched) TmIcons.check else TmIcons.close,
                s.seriesEpisodesCount(choice.count),
            ) {
                // The dialog is dismissed before the action runs; if onMark is null, choosing a
                // row only closes the menu.
                onDismiss()
                actions.onMark?.invoke(choice)
            }
        }
    } else {
        // Regular mode adds rows in a fixed order (details, watch later, mark, chat), and each row
        // appears only when its callback or flag is present.
        buildList {
            onOpen?.let {
                add(
                    MenuLine(
                        s.detailOpenDetails,
                        TmIcons.info,
                        s.seriesSummary(series.seasons.size, series.episodeCount),
                    ) {
                        onDismiss()
                        it()
                    },
                )
            }
            // A null watchLater hides the row. true means the series is already listed, so the row
            // offers removal and passes false; false offers adding and passes true.
            actions.watchLater?.let { enabled ->
                add(
                    if (enabled) {
                        MenuLine(s.detailWatchLaterRemove, TmIcons.close) {
                            onDismiss()
                            actions.onWatchLater(false)
                        }
                    } else {
                        MenuLine(
                            s.detailWatchLaterAdd,
                            TmIcons.clock,
                            s.detailWatchLaterAddDetail,
                        ) {
                            onDismiss()
                            actions.onWatchLater(true)
                        }
                    },
                )
            }
            // This row appears only if marking is possible and at least one choice exists. It does
            // not dismiss; setting marks recomposes the same dialog with the choice rows.
            if (actions.onMark != null && choices.isNotEmpty()) {
                add(
                    MenuLine(s.seriesMarkTitle, TmIcons.check) { marks = true },
                )
            }
            actions.onOpenChat?.let { open ->
                add(
                    MenuLine(
                        s.detailOpenChat(actions.chatTitle),
                        TmIcons.arrowForward,
                        s.detailOpenChatDetail,
                    ) {
                        onDismiss()
                        open()
                    },
                )
            }
        }
    }
    // In mark mode the heading becomes the mark title and the series title moves into the
    // subtitle. The empty message appears only in mark mode with no choices; an empty regular list
    // shows just Cancel.
    MenuCard(
        title = if (marks) s.seriesMarkTitle else series.title,
        subtitle = if (marks) series.title else null,
        lines = lines,
        empty = if (marks && lines.isEmpty()) s.seriesAllWatched else null,
        onDismiss = onDismiss,
        cancel = s.commonCancel,
    )
}

/** The row caption for one [choice]. */
internal fun markLabel(choice: ShowMarks.Choice, s: Messages): String = when (choice.scope) {
    // A season-scoped choice with no season number is labelled as season 1; for example, a watched
    // choice with season null uses seriesMarkSeasonWatched(1).
    ShowMarks.Scope.Season -> if (choice.watched) {
        s.seriesMarkSeasonWatched(choice.season ?: 1)
    } else {
        s.seriesMarkSeasonUnwatched(choice.season ?: 1)
    }
    ShowMarks.Scope.Show ->
        if (choice.watched) s.seriesMarkShowWatched else s.seriesMarkShowUnwatched
}

/**
 * Draws the dialog with a scrollable column: title, optional subtitle, optional empty message, the
 * given rows, then Cancel, with initial focus seated on non-touch devices.
 */
@Composable
private fun MenuCard(
    title: String,
    subtitle: String?,
    lines: List<MenuLine>,
    empty: String?,
    onDismiss: () -> Unit,
    cancel: String,
) {
    // Exactly one row carries this requester: the first menu row, or Cancel when there are no
    // rows.
    val first = remember { FocusRequester() }
    // Focus is only requested when the device is not touch-driven.
    val tv = !isTouch()
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .widthIn(min = 280.dp, max = 440.dp)
                .clip(Floating.dialogShape)
                .background(FloatingTone.dialog)
                .border(floatingBorder(), Floating.dialogShape)
                // Padded content overflows short screens; the list — and
                // its Cancel row — scrolls instead of clipping below the
                // dialog's visible bounds.
                .heightIn(max = 560.dp)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 12.dp),
        ) {
            Text(
                title,
                color = Tone.text,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            )
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = Tone.muted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(horizontal = 20.dp),
                )
            }
            if (empty != null) {
                Text(
                    empty,
                    color = Tone.muted,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                )
            }
            Column(
                Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Only index 0 receives the requester, so the focus request lands on the topmost
                // action.
                lines.forEachIndexed { index, line ->
                    MenuRow(
                        line.label,
                        line.icon,
                        line.detail,
                        line.onSelect,
                        if (index == 0) Modifier.focusRequester(first) else Modifier,
                    )
                }
                // Cancel is always the last row; it calls onDismiss directly, without any action.
                MenuRow(
                    cancel,
                    null,
                    null,
                    onDismiss,
                    if (lines.isEmpty()) Modifier.focusRequester(first) else Modifier,
                )
            }
        }
    }
    // Seat focus on open, retrying a few times; touch has no focus rings
    // to draw.
    LaunchedEffect(tv, lines.size) {
        // The effect is keyed on lines.size, so a change in row count, such as switching into mark
        // mode, starts the focus attempts again for the new first row.
        if (tv) {
            repeat(FOCUS_TRIES) {
                delay(FOCUS_TRY_MS)
                // A request that throws, for example before the dialog content is attached, is
                // caught and retried after another delay; the first success ends the effect.
                if (runCatching { first.requestFocus() }.isSuccess) return@LaunchedEffect
            }
        }
    }
}

/**
 * Draws one full-width row, at least 52 dp tall, with an icon slot, a label and an optional detail
 * line; keyboard or remote focus switches it to the focus fill and ink.
 */
@Composable
private fun MenuRow(
    label: String,
    icon: ImageVector?,
    detail: String?,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // The same interaction source feeds both the clickable and the focus-visible state, so the
    // fill follows this row's own focus.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusVisibleAsState()
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (focused) Tone.focusFill else Color.Transparent)
            .clickable(
                source,
                ripple(),
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Icon, label and detail colors all come from the fill, so text stays readable on the
        // focus background.
        val ink = if (focused) Tone.onFocusFill else Tone.text
        if (icon != null) {
            Icon(icon, null, tint = ink, modifier = Modifier.size(22.dp))
        } else {
            // An empty 22 dp box stands in for a missing icon, so rows without one, such as
            // Cancel, keep their labels aligned with the others.
            Box(Modifier.size(22.dp))
        }
        // The weight lets the text column take the rest of the row after the icon and spacing, so
        // long labels wrap up to two lines and then end in an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(
                label,
                color = ink,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (detail != null) {
                Text(
                    detail,
                    // On the focus fill the detail uses the label's ink.
                    color = if (focused) ink else Tone.muted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
