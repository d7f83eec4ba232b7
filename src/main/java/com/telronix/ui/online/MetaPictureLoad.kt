/*
 * Loads a poster in two stages. A small preview runs as a child coroutine, while the sharp image
 * is awaited in the caller. Both write into the caller's Compose states, and the sharp result
 * cancels the preview. onFailed runs only when no sharp image came back and no bitmap is set.
 */
package com.telronix.ui.online

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap

import com.telronix.data.Thumbnails
import com.telronix.online.MetaImageSize
import com.telronix.online.OnlineMetadata

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private suspend fun CoroutineScope.metaPictureLoad(
    have: ImageBitmap?,
    tinyUrl: String?,
    url: String,
    wanted: Int,
    maxWidth: Int,
    onFailed: (() -> Unit)?,
    tinyDelegate: MutableState<ImageBitmap?>,
    online: OnlineMetadata,
    started: Long,
    bitmapDelegate: MutableState<ImageBitmap?>,
) {
    var bitmap by bitmapDelegate
    var tiny by tinyDelegate

    // Load a small preview in parallel, unless the sharp image is already cached on disk.
    val early = if (have == null && tiny == null && tinyUrl != null) launch {
        // The preview is skipped when the full URL, or the atLeast variant sized by
        // Thumbnails.lighter(wanted), is already on disk.
        val onDisk = withContext(Dispatchers.IO) {
            online.hasImage(url) ||
                online.hasImage(MetaImageSize.atLeast(url, Thumbnails.lighter(wanted)))
        }
        if (onDisk) return@launch
        val decoded = Thumbnails.online(tinyUrl, 160) { online.image(tinyUrl) }
        if (decoded != null) {
            // If the sharp image has already been set, a late preview must not overwrite it.
            if (bitmap == null) {
                tiny = decoded
            }
            PicturePerf.note("poster small", started)
        }
    } else null

    val sharp = Thumbnails.sharp(url, wanted, maxWidth) { online.image(it) }
    if (sharp != null) {
        val hadBefore = have != null
        // Cancelling the preview here stops a late preview from doing further work.
        early?.cancel()
        bitmap = sharp
        if (!hadBefore) {
            // A set tiny means the preview was shown first, which picks the timing label.
            val fast = tiny != null
            PicturePerf.note(
                if (fast) "poster sharp after small" else "poster sharp",
                started,
            )
        }
    }
    if (sharp == null && bitmap == null) onFailed?.invoke()
}
