package com.telronix.ui.player

/**
 * Maps a LazyList item index to the content type of the item at that index.
 */

class ItemContentTypeFunction(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any>
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		// The index must lie within items, or the lookup throws IndexOutOfBoundsException.
		return contentType(items.get(index))
	}
}
