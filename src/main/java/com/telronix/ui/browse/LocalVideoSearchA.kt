/*
 * Collects local video results for one query by giving GlobalSearch.localVideos the view model's
 * known() plus alsoKnown items.
 */
package com.telronix.ui.browse

import com.telronix.data.GlobalSearch
import com.telronix.data.MediaItem
import com.telronix.data.SearchQuery

class LocalVideoSearchA(private val viewModel: GlobalSearchViewModel,
                        private val query: SearchQuery,
                        private val allowed: Set<Long>?) {
    /**
     * onlineNames is passed as a function reference, not as names worked out in advance.
     */
    fun search(): List<MediaItem> = GlobalSearch.localVideos(
        viewModel.known() + viewModel.alsoKnown, query, allowed, viewModel::onlineNames)
}
