package com.telronix.ui.online

import com.telronix.online.MetaQuery
import com.telronix.online.MetaResult
import com.telronix.online.OnlineMetadata
import kotlin.coroutines.cancellation.CancellationException

/**
 * Every Throwable except cancellation becomes null, so a failed lookup looks like no answer.
 */
suspend fun rememberLookupAnswer(online: OnlineMetadata, query: MetaQuery): MetaResult? =
    try { online.lookup(query) } catch (e: CancellationException) { throw e } catch (e: Throwable) { null }
