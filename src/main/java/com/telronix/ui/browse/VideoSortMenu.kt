/*
 * Gives each VideoSort and VideoFilter value a localized label and an icon, then builds them into
 * two radio-style choice groups for the Videos view's popover. The popover composable rebuilds
 * these groups from a VideoMenuState on every composition, so the checked options follow
 * state.sort and state.filter. Picking an option calls the state's onSort or onFilter. The menu
 * keeps no selection of its own.
 */
package com.telronix.ui.browse

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.telronix.data.VideoFilter
import com.telronix.data.VideoSort
import com.telronix.i18n.Messages
import com.telronix.ui.components.ChoiceGroup
import com.telronix.ui.components.GroupedChoice
import com.telronix.ui.components.GroupedChoicePopover
import com.telronix.ui.components.PopoverAnchor
import com.telronix.ui.i18n.localStrings
import com.telronix.ui.icons.TmIcons

/** Localized label for a [VideoSort]. */
fun videoSortLabel(sort: VideoSort, s: Messages): String = when (sort) {
    // The when has no else branch, so a new VideoSort entry will not compile until it gets a label
    // here and an icon in videoSortIcon.
    VideoSort.Newest -> s.gridSortNewest
    VideoSort.Oldest -> s.gridSortOldest
    VideoSort.Name -> s.gridSortName
    VideoSort.Year -> s.gridSortYear
    VideoSort.Size -> s.gridSortSize
    VideoSort.Longest -> s.gridSortLongest
    VideoSort.Unwatched -> s.gridSortUnwatched
}

/** Leading icon for a [VideoSort]. */
fun videoSortIcon(sort: VideoSort): ImageVector = when (sort) {
    VideoSort.Newest -> TmIcons.clock
    VideoSort.Oldest -> TmIcons.history
    VideoSort.Name -> TmIcons.textSize
    VideoSort.Year -> TmIcons.trailer
    VideoSort.Size -> TmIcons.download
    VideoSort.Longest -> TmIcons.frames
    VideoSort.Unwatched -> TmIcons.play
}

/** Localized label for a [VideoFilter]. */
fun videoFilterLabel(filter: VideoFilter, s: Messages): String = when (filter) {
    // As with sorts, the when has no else branch, so each new VideoFilter entry needs a case here
    // and in videoFilterIcon.
    VideoFilter.All -> s.gridFilterAll
    VideoFilter.Unwatched -> s.gridFilterUnwatched
    VideoFilter.InProgress -> s.gridFilterInProgress
    VideoFilter.Watched -> s.gridFilterWatched
    VideoFilter.OnDevice -> s.gridFilterOnDevice
    VideoFilter.Shows -> s.gridFilterShows
    VideoFilter.Singles -> s.gridFilterSingles
    VideoFilter.HighDefinition -> s.gridFilterHd
}

/** Leading icon for a [VideoFilter]. */
fun videoFilterIcon(filter: VideoFilter): ImageVector = when (filter) {
    VideoFilter.All -> TmIcons.grid
    VideoFilter.Unwatched -> TmIcons.playCircle
    VideoFilter.InProgress -> TmIcons.pause
    VideoFilter.Watched -> TmIcons.checkCircle
    VideoFilter.OnDevice -> TmIcons.folder
    VideoFilter.Shows -> TmIcons.episodes
    VideoFilter.Singles -> TmIcons.playSolid
    VideoFilter.HighDefinition -> TmIcons.aspectRatio
}

/**
 * The structure of the Videos view's sort + filter menu — the localized labels, icons, and
 * radio selection. Two groups: sort, then filter.
 */
fun videoMenuGroups(state: VideoMenuState, s: Messages): List<ChoiceGroup> = buildList {
    // Groups show in the order they are added, sort before filter, and options follow the enum's
    // declaration order through entries.
    add(
        ChoiceGroup(
            label = s.gridSortLabel,
            options = VideoSort.entries.map { sort ->
                GroupedChoice(videoSortLabel(sort, s), videoSortIcon(sort), sort == state.sort) {
                    // Each lambda captures its own sort, so a click reports that entry. The
                    // checked flag is fixed when the list is built and only changes when the
                    // groups are rebuilt.
                    state.onSort(sort)
                }
            },
        ),
    )
    // The filter group's checked option depends only on state.filter, apart from the sort choice.
    add(
        ChoiceGroup(
            label = s.gridFilterLabel,
            options = VideoFilter.entries.map { filter ->
                GroupedChoice(
                    videoFilterLabel(filter, s),
                    videoFilterIcon(filter),
                    filter == state.filter,
                ) { state.onFilter(filter) }
            },
        ),
    )
}

/**
 * The Videos view's sort + filter popover, anchored at [anchor].
 */
@Composable
fun VideoMenuPopover(
    open: Boolean,
    anchor: PopoverAnchor,
    state: VideoMenuState,
    onDismiss: () -> Unit,
) {
    // Reading localStrings.current ties this composable to the current Messages, so labels are
    // rebuilt when the strings change.
    val s = localStrings.current
    GroupedChoicePopover(
        open = open,
        anchor = anchor,
        groups = videoMenuGroups(state, s),
        onDismiss = onDismiss,
    )
}
