package com.telronix.ui.player

/**
 * What the cast remote's controls *do* — the other half of the UI from
 * [CastRemoteState], which is everything you see.
 */
interface CastRemoteActions {
    fun back()
    fun devices()
    fun togglePlay()
    /**
     * Jumps to an absolute position in milliseconds; seekBy instead moves by a relative delta.
     */
    fun seekTo(positionMs: Long)
    fun seekBy(deltaMs: Long)
    fun previous()
    fun next()
    fun audio()
    fun subtitles()
    fun speed()

    fun setVolume(level: Float)
    fun toggleMute()

    fun stop()
    fun reconnect()
    fun playHere()
    fun retry()
}
