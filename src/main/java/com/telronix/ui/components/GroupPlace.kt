package com.telronix.ui.components

/**
 * Where an item sits inside a rounded grouped card: [first] / [last] mark the card's top and
 * bottom edge. A lone item is both.
 */
data class GroupPlace(val first: Boolean, val last: Boolean) {
    companion object {
        /**
         * One shared instance for a card holding a single item.
         */
        val Alone = GroupPlace(first = true, last = true)
    }
}
