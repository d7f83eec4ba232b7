/*
 * Filters an AllChatsPage's items, keeping only those that GlobalSearch.matchesLocally accepts for
 * the keepTo query.
 */
package com.telronix.ui.browse

import com.telronix.data.AllChatsPage
import com.telronix.data.GlobalSearch
import com.telronix.data.MediaItem
import com.telronix.data.SearchQuery

/** Items from a page that match [keepTo]. Local match only. */
class KeptItemsLoader(private val page: AllChatsPage,
                      private val keepTo: SearchQuery,
                      private val viewModel: GlobalSearchViewModel) {
    /**
     * Online names come from the view model for each item and go into that item's match check, and
     * the page's item order is kept.
     */
    fun load(): List<MediaItem> =
        page.items.filter { GlobalSearch.matchesLocally(it, keepTo, viewModel.onlineNames(it)) }
}
