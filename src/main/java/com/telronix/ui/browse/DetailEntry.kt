package com.telronix.ui.browse

/** One open level of the detail overlay: the page, the id of the item it was
 * opened as, and [returnTo], the remembered entry to continue to from here. */
data class DetailEntry<T>(
    val page: T,
    val openedAs: String,
    val returnTo: DetailReturn? = null,
)
