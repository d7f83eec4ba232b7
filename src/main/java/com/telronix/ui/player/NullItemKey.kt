package com.telronix.ui.player

/**
 * Default LazyList `contentType`: every item maps to null.
 */
object NullItemKey : (Any?) -> Any? {
	/**
	 * Every item gets null, so all items share one content type.
	 */
	override fun invoke(item: Any?) = null
}
