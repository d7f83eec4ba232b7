/*
 * Decodes a logo by passing the URL straight to the metadata image loader.
 */
package com.telronix.ui.online

import com.telronix.online.OnlineMetadata

internal suspend fun decodedLogo(online: OnlineMetadata, url: String) = online.image(url)
