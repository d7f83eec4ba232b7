package com.telronix.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.layout.onPlaced
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.delay

private const val FLASH_ALPHA = 0.28f
private const val FLASH_HOLD_MS = 500L
private const val FLASH_FADE_MS = 900

/**
 * Marks a row as a jump destination: attaches the target's bring-into-view and
 * focus requesters and flashes a brief highlight whenever its flash count
 * changes. No-op when [target] is null, so it's safe to apply to every row.
 */
fun Modifier.jumpTarget(target: JumpTarget?): Modifier {
    if (target == null) return this
    return composed {
        // Clear the placed flag when this row leaves composition.
        DisposableEffect(target) { onDispose { target.placed = false } }

        // A brief glow whenever the flash count is bumped -- drawn as an
        // overlay so it never shifts the row's measured layout.
        val glow = remember { Animatable(0f) }
        LaunchedEffect(target.flashes) {
            // A count of zero means no jump has asked for a flash yet, so the first composition
            // stays unlit.
            if (target.flashes == 0) return@LaunchedEffect
            // Each bump relaunches this effect and cancels the previous one, so snapping restarts
            // a fade already in progress at full strength.
            glow.snapTo(FLASH_ALPHA)
            delay(FLASH_HOLD_MS)
            // Holds 500 ms, then fades over 900 ms, so each flash lasts about 1.4 s.
            glow.animateTo(0f, tween(FLASH_FADE_MS))
        }
        val color = Tone.accent

        this
            // Record that this row has been placed.
            .onPlaced { target.placed = true }
            .bringIntoViewRequester(target.bring)
            .focusRequester(target.focus)
            .drawWithContent {
                // Content is drawn first so the glow sits on top of the row.
                drawContent()
                val alpha = glow.value
                if (alpha > 0f) {
                    val r = 12f * density
                    drawRoundRect(color.copy(alpha = alpha), cornerRadius = CornerRadius(r, r))
                }
            }
    }
}
