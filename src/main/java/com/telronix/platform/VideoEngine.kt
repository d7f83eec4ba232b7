package com.telronix.platform

import java.io.File
import kotlinx.coroutines.flow.StateFlow

/** What plays a video file for the player: it opens, plays, pauses and seeks, and reports its clock. */
interface VideoEngine {
    /** Where the open file is, in milliseconds. */
    val positionMs: StateFlow<Long>

    /** The open file's length in milliseconds; 0 while unknown. */
    val durationMs: StateFlow<Long>

    val playing: StateFlow<Boolean>

    /** True once the open file has played to its end; a new [open] clears it. */
    val ended: StateFlow<Boolean>

    /** Opens [file] paused at [startMs]; [knownDurationMs] is the length the service gives (0 when it gives none). */
    fun open(file: File, knownDurationMs: Long, startMs: Long)

    fun play()

    fun pause()

    fun seek(positionMs: Long)

    /** Closes the open file and frees the engine. */
    fun close()

    companion object {
        /** Makes each player's engine; null where this build has none, and the file then opens in the computer's own player. */
        @Volatile
        var factory: (() -> VideoEngine)? = null
    }
}
