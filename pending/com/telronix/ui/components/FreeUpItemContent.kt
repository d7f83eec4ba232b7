package com.telronix.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.telronix.data.FreeUpReview

/** One item row of a review section, with a callback that toggles the item's pick. */
@Composable
internal fun FreeUpItemContent(
    section: FreeUpReview.Section,
    item: FreeUpReview.Item,
    pad: Dp,
    picks: MutableState<FreeUpReview.Picks>,
) {
    ItemLine(
        item,
        picks.value.ids.contains(FreeUpReview.id(section.group, item.key)),
        pad,
        remember(section, item) {
            { picks.value = FreeUpReview.toggleItem(picks.value, section, item.key) }
        },
    )
}
