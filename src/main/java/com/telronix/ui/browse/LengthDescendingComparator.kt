/*
 * Orders strings longest first; strings of equal length compare as equal.
 */
package com.telronix.ui.browse

class LengthDescendingComparator : Comparator<String> {

    override fun compare(a: String, b: String): Int = b.length.compareTo(a.length)
}
