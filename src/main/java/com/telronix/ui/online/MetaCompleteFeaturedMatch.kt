/*
 * Passes the first query to the online cached-match call and returns its answer.
 */
package com.telronix.ui.online

import com.telronix.online.MetaInfo
import com.telronix.online.MetaQuery
import com.telronix.online.OnlineMetadata

fun completeFeaturedMatch(online: OnlineMetadata, first: MetaQuery): MetaInfo? = online.cachedMatch(first)
