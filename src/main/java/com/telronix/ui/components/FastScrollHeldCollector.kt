/*
 * Passes each emitted held flag to FastScrollHeld, keyed by owner.
 */
package com.telronix.ui.components

import kotlinx.coroutines.flow.FlowCollector

internal class FastScrollHeldCollector(private val owner: Any) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        FastScrollHeld.set(owner, value)
    }
}
