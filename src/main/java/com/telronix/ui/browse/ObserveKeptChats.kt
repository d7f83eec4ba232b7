package com.telronix.ui.browse

import com.telronix.data.MediaItem
import com.telronix.ui.components.PromoCoverBook

/** Observes every kept item, returning any failure instead of throwing it. */
private suspend fun observeKeptChats(kept: List<MediaItem>): Result<Unit> = runCatching {
    // runCatching also captures cancellation, returning it as a failure result.
    PromoCoverBook.observe(kept)
}
