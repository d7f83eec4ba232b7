package com.telronix.ui.online

import com.telronix.online.MetaQuery
import com.telronix.online.MetaResult
import com.telronix.online.OnlineMetadata

/**
 * Every Throwable becomes null, so a failed lookup looks like no answer.
 */
suspend fun rememberLookupAnswer(online: OnlineMetadata, query: MetaQuery): MetaResult? =
    try { online.lookup(query) } catch (e: Throwable) { null }
