package com.telronix.ui.online

import com.telronix.online.OnlineMetadata

/**
 * Errors from online.image reach the caller; nothing is caught here.
 */
private suspend fun titleArtDecoded(online: OnlineMetadata, url: String) = online.image(url)
