package com.telronix.ui.browse

// Looks up the key of the item at a list index.
class IndexedKey(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    /**
     * An index outside items throws; key sees the item, not the index.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
