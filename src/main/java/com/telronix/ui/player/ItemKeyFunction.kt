package com.telronix.ui.player

/**
 * Maps a LazyList item index to the key of the item at that index.
 */

class ItemKeyFunction(
	private val key: (Any?) -> Any,
	private val items: List<Any>
) : (Int) -> Any {
	override fun invoke(index: Int): Any {
		// The index must lie within items, or the lookup throws IndexOutOfBoundsException.
		return key(items[index])
	}
}
