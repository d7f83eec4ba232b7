/*
 * Maps an index to a key built from the index and its item.
 */
package com.telronix.ui.browse

private class IndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
