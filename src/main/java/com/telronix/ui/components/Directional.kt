package com.telronix.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/**
 * The rotation that points a chevron towards the end of the layout:
 * 90° when [LocalLayoutDirection] is RTL, -90° otherwise.
 */
@Composable
internal fun chevronTowardsEnd(): Float = chevronTowardsEnd(LocalLayoutDirection.current)

/**
 * It takes the direction as a plain argument, so it can be called outside composition.
 */
internal fun chevronTowardsEnd(direction: LayoutDirection): Float =
    if (direction == LayoutDirection.Rtl) 90f else -90f
