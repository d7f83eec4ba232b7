package com.telronix.ui.online

import androidx.compose.runtime.Composable
import com.telronix.online.MetaTrailer

/**
 * The in-app trailer playback surface. This build draws nothing for it.
 */
@Composable
internal fun TrailerPlayer(
    trailer: MetaTrailer,
    onClose: () -> Unit,
    onOpenElsewhere: () -> Unit,
    fallback: @Composable () -> Unit,
) {
}

/** Whether trailers play in the app; always off here. */
@Composable
internal fun rememberInAppTrailers(): Boolean = false

/** Per-trailer check whether to prefer the trailer app; `null` when there is none. */
@Composable
internal fun rememberTrailerAppFirst(): ((MetaTrailer) -> Boolean)? = null
