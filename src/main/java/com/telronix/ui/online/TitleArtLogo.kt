/*
 * Looks up the logo URL for the given metadata, turning any thrown exception into null.
 */
package com.telronix.ui.online

import com.telronix.online.MetaInfo
import com.telronix.online.OnlineMetadata

internal suspend fun resolveLogo(
    online: OnlineMetadata,
    meta: MetaInfo,
): String? = runCatching { online.logo(meta) }.getOrNull()
