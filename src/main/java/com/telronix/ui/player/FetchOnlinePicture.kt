package com.telronix.ui.player

import com.telronix.online.OnlineMetadata
import java.io.File

/** Fetches the artwork at [url] as a file. */
internal suspend fun fetchOnlinePicture(online: OnlineMetadata, url: String?): File? =
    online.image(url)
