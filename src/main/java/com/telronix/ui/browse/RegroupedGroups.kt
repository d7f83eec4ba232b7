package com.telronix.ui.browse

import com.telronix.data.ResultGroup

/** Groups produced by running [build] on the state [s]. */
class RegroupedGroups(private val build: (GlobalSearchState) -> List<ResultGroup>,
                      private val s: GlobalSearchState) {
    /**
     * Runs build again on every call, always against the same captured state s.
     */
    fun load(): List<ResultGroup> = build(s)
}
