/*
 * Forwards every Boolean the flow emits straight to the model's hold call.
 */
package com.telronix.ui.browse

import kotlinx.coroutines.flow.FlowCollector

internal class HoldCollector(
    private val model: AddChatsViewModel,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) = model.hold(value)
}
