package com.telronix.ui.online

import com.telronix.data.FeaturedPick
import com.telronix.online.OnlineMetadata

/**
 * This check does not suspend, so it fits plain filters.
 */
fun featuredKnownPredicate(targets: Map<String, FeaturedTarget>, online: OnlineMetadata): (FeaturedPick) -> Boolean =
    { pick -> completeFeaturedKnown(targets, online, pick) }

/**
 * This variant suspends, so callers need a coroutine.
 */
fun featuredAskPredicate(targets: Map<String, FeaturedTarget>, online: OnlineMetadata): suspend (FeaturedPick) -> Boolean =
    { pick -> completeFeaturedAsk(targets, online, pick) }
