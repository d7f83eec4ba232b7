/*
 * Starts a TDLib download of one file and returns it once its local copy is complete, or null
 * otherwise. A listener on file updates starts first and is cancelled whenever the call's own
 * result already settles the outcome.
 */
package com.telronix.data

import dev.g000sha256.tdl.TdlClient
import dev.g000sha256.tdl.dto.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.firstOrNull

internal suspend fun downloadThumbnailDone(
    td: TdlClient,
    fileId: Int,
    failed: Ref.BooleanRef,
): File? = coroutineScope {
    // Subscribe before starting the download so the completion update is not missed.
    val done = async(start = CoroutineStart.UNDISPATCHED) {
        td.fileUpdates.filter {
            // Also stops on a download that went inactive without finishing, which then yields
            // null.
            it.file.id == fileId && (it.file.local.isDownloadingCompleted || !it.file.local.isDownloadingActive)
        }.firstOrNull()?.file?.takeIf { it.local.isDownloadingCompleted }
    }
    val call = td.downloadFile(fileId, 4, 0L, 0L, false)
    val synchronous = call.getValueOrNull()
    if (synchronous == null) {
        failed.element = true
        done.cancel()
        null
    } else if (synchronous.local.isDownloadingCompleted) {
        done.cancel()
        synchronous
    } else {
        // A download that stops unfinished returns null here without setting failed.
        done.await()
    }
}
