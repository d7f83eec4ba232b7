package com.telronix.ui.browse

import com.telronix.data.ChatBrief
import com.telronix.data.GlobalSearch
import com.telronix.data.HidingFilter
import com.telronix.data.ResultGroup
import com.telronix.data.SearchFilters
import com.telronix.data.SearchQuery
import com.telronix.data.SearchSort
import kotlin.LazyThreadSafetyMode.PUBLICATION

/**
 * State of the global search screen: the last query, its result groups, the active filters and
 * sort, and the progress flags of the running search.
 */
data class GlobalSearchState(
  val query: SearchQuery = GlobalSearch.parse(""),
  val groups: List<ResultGroup> = emptyList(),
  val filters: SearchFilters = SearchFilters(),
  val sort: SearchSort = SearchSort.BestMatch,
  val chats: Map<Long, ChatBrief> = emptyMap(),
  val searching: Boolean = false,
  val settling: Boolean = false,
  val stillSearching: Boolean = false,
  val loadingMore: Boolean = false,
  val endReached: Boolean = false,
  val offline: Boolean = false,
  val floodWait: Int = 0,
  val error: String? = null,
) {
  // Groups left after applying the filters to the query's results.
  val shown: List<ResultGroup> by lazy(PUBLICATION) { GlobalSearch.filter(groups, filters, query) }

  // Filters that hid every result; only computed once the search is done and nothing is shown.
  val hiddenBy: List<HidingFilter> by lazy(PUBLICATION) {
    // While a search is running or settling, an empty result means nothing yet, not that filters
    // hid everything, so no hiding filters are reported. Each copy() gets its own lazy values and
    // recomputes them.
    if (shown.isNotEmpty() || searching || settling) emptyList()
    else GlobalSearch.hiddenBy(groups, filters, query)
  }

  /**
   * loadingMore is left out, so fetching another page never counts as busy.
   */
  val busy: Boolean get() = searching || stillSearching || settling
}
