package com.telronix.ui.onboarding

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

/**
 * Moves the setup dialog one step on a horizontal stroke of at least [threshold].
 * On a right-to-left layout the direction is mirrored.
 */
internal class SwipeStepsHandler(
    private val threshold: Float,
    private val rtl: Boolean,
    private val next: State<() -> Unit>,
    private val back: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only the net travel counts: a drag of -80 then +30 ends at -50, which is under a
        // threshold of 60 and does nothing.
        var travelled = 0f
        detectHorizontalDragGestures(
            onDragStart = { travelled = 0f },
            onDragEnd = {
                if (abs(travelled) >= threshold) {
                    // Left-to-right: a leftward stroke goes to the next step; right-to-left mirrors it.
                    val towardsEnd = if (rtl) travelled > 0f else travelled < 0f
                    // Reading value here calls whichever lambda the State holds when the drag
                    // ends, not the one held when the handler was built.
                    if (towardsEnd) next.value() else back.value()
                }
            },
            // Claim the drag so nothing else handles it.
            onHorizontalDrag = { change, amount ->
                travelled += amount
                change.consume()
            },
        )
    }
}
