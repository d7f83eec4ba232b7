/*
 * Scrolls the target to each emitted value after clamping it to 0..1, so 1.2 becomes 1.
 */
package com.telronix.ui.components

import kotlinx.coroutines.flow.FlowCollector

internal class FastScrollTargetCollector(private val target: FastScrollTarget) :
    FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        target.scrollTo(value.coerceIn(0f, 1f))
    }
}
