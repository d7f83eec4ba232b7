package com.telronix.ui.online

import com.telronix.online.MetaInfo
import com.telronix.online.OnlineMetadata

/**
 * Any failure from the logo lookup yields null instead of throwing.
 */
private suspend fun titleArtLogo(
    online: OnlineMetadata,
    meta: MetaInfo,
): String? = runCatching { online.logo(meta) }.getOrNull()
