// Stand-in for the video engine (the desktop player's libmpv, which no registry serves): a clock that
// runs through the opened file at 1x and reports its end, so the player's own code runs. Used by the
// tests and the README's run command; never shipped.
package com.telronix.stubs

import com.telronix.platform.VideoEngine
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Plays nothing: its position runs at 1x from the file's known length, else [DEFAULT_MS]. */
class StandInEngine : VideoEngine {
    override val positionMs = MutableStateFlow(0L)
    override val durationMs = MutableStateFlow(0L)
    override val playing = MutableStateFlow(false)
    override val ended = MutableStateFlow(false)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var clock: Job? = null

    override fun open(file: File, knownDurationMs: Long, startMs: Long) {
        pause()
        durationMs.value = knownDurationMs.takeIf { it > 0 } ?: DEFAULT_MS
        positionMs.value = startMs.coerceIn(0, durationMs.value)
        ended.value = false
    }

    override fun play() {
        if (playing.value || ended.value || durationMs.value <= 0) return
        playing.value = true
        clock = scope.launch {
            var last = System.nanoTime()
            while (isActive) {
                delay(TICK_MS)
                val now = System.nanoTime()
                positionMs.value = (positionMs.value + (now - last) / 1_000_000).coerceAtMost(durationMs.value)
                last = now
                if (positionMs.value >= durationMs.value) {
                    playing.value = false
                    ended.value = true
                    break
                }
            }
        }
    }

    override fun pause() {
        clock?.cancel()
        clock = null
        playing.value = false
    }

    override fun seek(positionMs: Long) {
        this.positionMs.value = positionMs.coerceIn(0, durationMs.value)
    }

    override fun close() {
        pause()
        scope.cancel()
    }

    private companion object {
        const val TICK_MS = 100L
        const val DEFAULT_MS = 10 * 60_000L
    }
}
