/*
 * Sealed set of asks, with Discard as a stateless singleton case.
 */
package com.telronix.ui.browse

sealed interface Ask {
    data object Discard : Ask
}
