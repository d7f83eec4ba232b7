package com.telronix.ui.browse

/**
 * Indexing still throws when index is outside items, despite the fixed result.
 */
private class RowType(
    private val items: List<Any?>,
) : (Int) -> Any {
    // every entry shares the same content type
    override fun invoke(index: Int): Any = items[index].let { "row" }
}
