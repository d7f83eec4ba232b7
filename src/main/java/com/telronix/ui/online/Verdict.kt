package com.telronix.ui.online

import com.telronix.online.MatchedMeta
import com.telronix.online.MetaInfo

/**
 * One item's match verdict.
 */
internal class Verdict(
    val matched: MatchedMeta?,
    val of: MetaInfo?,
    val done: Boolean,
)
