package com.telronix.ui.player

import com.telronix.cast.CastPhase

/** Everything the cast remote draws. */
data class CastRemoteState(
    val title: String,
    val subtitle: String = "",
    val device: String,
    val phase: CastPhase = CastPhase.Starting,
    val lost: Boolean = false,
    val error: String? = null,
    val note: String? = null,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val showsPause: Boolean = true,
    val volume: Float = 1f,
    val muted: Boolean = false,
    /** The output has no volume of its own to control. */
    val volumeFixed: Boolean = false,
    val hasAudioChoice: Boolean = false,
    val hasSubtitles: Boolean = false,
    /** Whether a subtitle track is actually showing — not merely whether one exists. */
    val subtitlesOn: Boolean = false,
    /** `null` when the speed is unknown. */
    val speed: Float? = null,
    val hasPrevious: Boolean = false,
    val hasNext: Boolean = false,
)
