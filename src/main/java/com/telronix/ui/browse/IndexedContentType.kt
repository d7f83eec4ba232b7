package com.telronix.ui.browse

// Looks up the content type of the item at a list index.
class IndexedContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; contentType sees the item, not the index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
