package com.telronix.cast

import com.telronix.platform.VideoEngine
import kotlinx.coroutines.flow.StateFlow

/** Where playback on a [CastDevice] stands. */
enum class CastPhase {
    /** Connecting, or loading the video. */
    Starting,
    Playing,
    Paused,
    Ended,

    /** The device can't be reached, or the connection dropped. */
    Lost,
}

/**
 * A device on the network that plays the videos sent to it (a TV, a streaming stick). It plays like a
 * [VideoEngine]: [open] loads a video there at a position, [close] stops it and lets the device go
 * (it can be connected again later).
 */
interface CastDevice : VideoEngine {
    val name: String

    /** True when the volume is set on the device only. */
    val volumeFixed: Boolean

    val phase: StateFlow<CastPhase>

    /** From 0 to 1. */
    val volume: StateFlow<Float>

    val muted: StateFlow<Boolean>

    /** Connects to the device (at once when connected); false, with [phase] [CastPhase.Lost], when it can't be reached. */
    suspend fun connect(): Boolean

    fun setVolume(level: Float)

    fun setMuted(muted: Boolean)

    companion object {
        /** Finds the devices on the network; null where this build has none, and then none are found. */
        @Volatile
        var factory: (suspend () -> List<CastDevice>)? = null

        suspend fun discover(): List<CastDevice> = factory?.invoke().orEmpty()
    }
}
