package com.telronix.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.ui.components.GroupPlace
import com.telronix.ui.components.SkeletonBox
import com.telronix.ui.components.groupedCard
import com.telronix.ui.components.rememberShimmer
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Corner

/** Placeholder rows shown while the picker loads. */
@Composable
private fun PickSkeleton(rows: Int, tv: Boolean, divider: Dp) {
    // One shimmer is shared by every box so they all pulse in step.
    val shimmer = rememberShimmer()
    // The TV sizes here and below are slightly larger than the phone ones.
    val avatar = if (tv) 52.dp else 44.dp
    // Announced once for the whole block instead of letting TalkBack walk
    // every decorative shape.
    val loading = LocalStrings.current.pickerLoading
    Column(Modifier.semantics(mergeDescendants = true) { contentDescription = loading }) {
        // Row 0 is flagged first and row rows - 1 last, so a single row gets both flags, and zero
        // rows draws an empty column.
        repeat(rows) { i ->
            Row(
                groupedCard(Modifier.fillMaxWidth(), GroupPlace(i == 0, i == rows - 1), divider)
                    .padding(horizontal = ROW_INSET, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SkeletonBox(shimmer, Modifier.size(avatar), CircleShape)
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Name widths cycle through NAME_WIDTHS by index, so any row count works; with
                    // three entries, i = 4 reuses index 1.
                    SkeletonBox(
                        shimmer,
                        Modifier.fillMaxWidth(NAME_WIDTHS[i % NAME_WIDTHS.size]).height(if (tv) 16.dp else 14.dp),
                    )
                    SkeletonBox(shimmer, Modifier.width(if (tv) 120.dp else 96.dp).height(if (tv) 12.dp else 10.dp))
                }
                SkeletonBox(shimmer, Modifier.size(20.dp), RoundedCornerShape(Corner.small))
            }
        }
    }
}
