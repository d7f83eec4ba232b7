package com.telronix.ui.browse

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import com.telronix.data.Thumbnails
import com.telronix.online.OnlineMetadata

// Loads one episode still through the online thumbnail cache, unless a bitmap
// is already there.
internal suspend fun loadEpisodeStill(
    sized: String,
    decode: Int,
    bitmap: MutableState<ImageBitmap?>,
    online: OnlineMetadata,
) {
    // A bitmap already held skips the fetch, so a reused slot never decodes twice.
    if (bitmap.value != null) return
    bitmap.value = Thumbnails.online(sized, decode) { online.image(sized) }
}
