// Stand-in for cast devices (TVs and streaming sticks on the network): two named devices on this
// machine, each a 1x clock like StandInEngine that reports its phase, volume and position, so the
// player's own cast code runs. Used by the tests and the README's run command; never shipped.
package com.telronix.stubs

import com.telronix.cast.CastDevice
import com.telronix.cast.CastPhase
import com.telronix.platform.VideoEngine
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/** The devices found on the network: a TV whose volume the program sets, and a projector whose volume it can't. */
object StandInCast {
    val devices: List<CastDevice> = listOf(StandInCastDevice("Living Room TV", volumeFixed = false), StandInCastDevice("Projector", volumeFixed = true))
}

/** Plays nothing: its position runs at 1x through the loaded video, as [StandInEngine]'s does. */
class StandInCastDevice(
    override val name: String,
    override val volumeFixed: Boolean,
    private val clock: StandInEngine = StandInEngine(),
) : CastDevice, VideoEngine by clock {
    override val phase = MutableStateFlow(CastPhase.Starting)
    override val volume = MutableStateFlow(0.5f)
    override val muted = MutableStateFlow(false)
    private val loaded = MutableStateFlow(false)

    init {
        // Always in reach: it is never Lost.
        combine(loaded, clock.playing, clock.ended) { open, playing, ended ->
            when {
                !open -> CastPhase.Starting
                ended -> CastPhase.Ended
                playing -> CastPhase.Playing
                else -> CastPhase.Paused
            }
        }.onEach { phase.value = it }.launchIn(CoroutineScope(SupervisorJob() + Dispatchers.Default))
    }

    override suspend fun connect(): Boolean = true

    override fun open(file: File, knownDurationMs: Long, startMs: Long) {
        clock.open(file, knownDurationMs, startMs)
        loaded.value = true
    }

    override fun setVolume(level: Float) {
        volume.value = level.coerceIn(0f, 1f)
    }

    override fun setMuted(muted: Boolean) {
        this.muted.value = muted
    }

    /** Stops the video and disconnects; the clock stays for the next connection. */
    override fun close() {
        clock.pause()
        loaded.value = false
    }
}
