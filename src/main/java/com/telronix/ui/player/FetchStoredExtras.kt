package com.telronix.ui.player

import com.telronix.online.MetaExtras
import com.telronix.online.MetaInfo
import com.telronix.online.OnlineMetadata

/** The [MetaExtras] stored for [meta], or null if reading them fails. */
internal fun fetchStoredExtras(online: OnlineMetadata, meta: MetaInfo): MetaExtras? =
    runCatching { online.storedExtras(meta) }.getOrNull()
