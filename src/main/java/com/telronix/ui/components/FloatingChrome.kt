package com.telronix.ui.components

import androidx.compose.ui.unit.dp

/**
 * Sizes for the floating controls drawn over a scrollable surface, and the
 * clearance a list has to keep so its last row can scroll clear of them.
 */
object FloatingChrome {
    val Button = 44.dp

    /** Icon inside [Button]. */
    val ButtonIcon = 22.dp

    val PageButton = 48.dp

    /** Icon inside [PageButton]. */
    val PageButtonIcon = 24.dp

    val Bar = 56.dp

    val CompactBar = 52.dp

    val LabelledBar = 60.dp

    val Icon = 48.dp

    val LabelledIcon = 52.dp

    /**
     * Clearance is Margin + bar + Gap: 12 + 56 + 8 = 76 dp by default, 72 compact, 80 labelled.
     */
    val Margin = 12.dp

    val Gap = 8.dp

    val Inset = 12.dp

    val Shadow = 8.dp

    /**
     * Room a scrollable surface has to keep under its last row so the row can
     * clear a floating bar: the margin, the bar's height and the gap.
     *
     * [compact] sizes against [CompactBar] and takes precedence over
     * [labelled], which sizes against [LabelledBar].
     */
    fun clearance(compact: Boolean, labelled: Boolean = false) =
        Margin + (if (compact) CompactBar else if (labelled) LabelledBar else Bar) + Gap
}
