package com.telronix.ui.components

import androidx.compose.runtime.MutableState

// Returns the list to the top. When it is further than two screenfuls down,
// it first jumps to two screenfuls from the top, then glides the rest of the
// way. The returning flag is cleared however the run ends.
private suspend fun scrollToTopRun(
    screenful: () -> Int,
    position: () -> Pair<Int, Int>,
    jump: suspend (Int) -> Unit,
    glide: suspend (Int) -> Unit,
    returning: MutableState<Boolean>,
) {
    try {
        val near = screenful() * 2
        // With a screenful of 5, index 40 jumps to 10 and then glides to 0.
        if (position().first > near) jump(near)
        glide(0)
    } finally {
        // This also runs on cancellation, so the collector reacts again afterwards.
        returning.value = false
    }
}
