package com.telronix.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlin.math.max

/**
 * How many cells a tile grid lays out across.
 *
 * Grids that share a row layout take the same count, so [posterColumns] and [wideColumns] can be
 * combined with [columns] into one count that both tile shapes fill evenly.
 */
object TileGrid {

    /** Gap between tile cells on a touch surface. */
    val TouchGap: Dp = 10.dp

    /** Gap between tile cells on a TV. */
    val TvGap: Dp = 12.dp

    /** A portrait poster is never wider than this on a touch surface... */
    private val POSTER_TOUCH_MAX: Dp = 160.dp

    /** ...nor narrower than this on a TV. */
    private val POSTER_TV_MIN: Dp = 108.dp

    /** A wide tile is never wider than this on a touch surface... */
    private val WIDE_TOUCH_MAX: Dp = 280.dp

    /** ...nor narrower than this on a TV. */
    private val WIDE_TV_MIN: Dp = 196.dp

    /**
     * Columns for a grid of portrait posters across [width].
     *
     * A TV fits as many columns as its minimum poster width allows. A touch surface takes the fewest
     * that keep posters within its maximum width, but never fewer than 3 (6 in landscape).
     */
    fun posterColumns(width: Dp, touch: Boolean, landscape: Boolean): Int =
        if (touch) max(if (landscape) 6 else 3, within(width, POSTER_TOUCH_MAX, TouchGap))
        else across(width, POSTER_TV_MIN, TvGap)

    /** Columns for a grid of wide tiles (at least 2 on touch, 4 in landscape) -- see [posterColumns]. */
    fun wideColumns(width: Dp, touch: Boolean, landscape: Boolean): Int =
        if (touch) max(if (landscape) 4 else 2, within(width, WIDE_TOUCH_MAX, TouchGap))
        else across(width, WIDE_TV_MIN, TvGap)

    /** The least common multiple of [posters] and [wide]. */
    fun columns(posters: Int, wide: Int): Int = posters / gcd(posters, wide) * wide

    /** How many [tile]-wide cells separated by [gap] fit in [width], at least one. */
    private fun across(width: Dp, tile: Dp, gap: Dp): Int = ((width + gap) / (tile + gap)).toInt().coerceAtLeast(1)

    /** The fewest cells separated by [gap] that fill [width] with none wider than [tile], at least one. */
    private fun within(width: Dp, tile: Dp, gap: Dp): Int = ceil((width + gap) / (tile + gap)).toInt().coerceAtLeast(1)

    /**
     * Euclid's algorithm, and tailrec turns it into a loop. Counts from posterColumns and
     * wideColumns are at least 1, so the result is never 0 and columns never divides by zero.
     * Example: gcd(6, 4) -> gcd(4, 2) -> gcd(2, 0) = 2, so columns(6, 4) = 6 / 2 * 4 = 12;
     * dividing before multiplying keeps the intermediate value small.
     */
    private tailrec fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)
}
