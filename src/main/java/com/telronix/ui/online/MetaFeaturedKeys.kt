package com.telronix.ui.online

import com.telronix.data.FeaturedPick
import com.telronix.online.OnlineMetadata

/**
 * False once the cache shows the pick incomplete (undecided counts as true). This check does not
 * suspend, so it fits plain filters.
 */
internal fun featuredKnownPredicate(targets: Map<String, FeaturedTarget>, online: OnlineMetadata): (FeaturedPick) -> Boolean =
    { pick -> completeFeaturedKnown(targets, online, pick) != false }

/**
 * True when the lookup shows the pick complete and matched. This variant suspends, so callers
 * need a coroutine.
 */
internal fun featuredAskPredicate(targets: Map<String, FeaturedTarget>, online: OnlineMetadata): suspend (FeaturedPick) -> Boolean =
    { pick -> completeFeaturedAsk(targets, online, pick) == true }
