/*
 * Desktop actual for IconTip: wraps content in a Compose TooltipArea that shows TipBubble with the
 * label and optional shortcut after the pointer hovers for 500 ms, positioned by side.
 */
package com.telronix.ui.components

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.DpOffset

@Composable
actual fun IconTip(
    label: String,
    modifier: Modifier,
    shortcut: String?,
    side: TipSide,
    content: @Composable () -> Unit,
) {
    // Each case anchors and aligns the bubble to the same edge of the component, then shifts it
    // outward: 8 dp up for Above, 4 dp down for Below, 8 dp along x for End.
    val placement = when (side) {
        TipSide.Above -> TooltipPlacement.ComponentRect(
            anchor = Alignment.TopCenter,
            alignment = Alignment.TopCenter,
            offset = DpOffset(0.dp, (-8).dp),
        )
        TipSide.Below -> TooltipPlacement.ComponentRect(
            anchor = Alignment.BottomCenter,
            alignment = Alignment.BottomCenter,
            offset = DpOffset(0.dp, 4.dp),
        )
        TipSide.End -> TooltipPlacement.ComponentRect(
            anchor = Alignment.CenterEnd,
            alignment = Alignment.CenterEnd,
            offset = DpOffset(8.dp, 0.dp),
        )
    }
    TooltipArea(
        tooltip = { TipBubble(label, shortcut) },
        modifier = modifier,
        delayMillis = 500,
        tooltipPlacement = placement,
        content = content,
    )
}
