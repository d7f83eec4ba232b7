/*
 * Applies every batch in each emitted list to the model through applyChanges, in list order.
 */
package com.telronix.ui.browse

import com.telronix.data.VideoBatch
import kotlinx.coroutines.flow.FlowCollector

class VideoBatchCollector(
    private val model: MediaListViewModel,
) : FlowCollector<List<VideoBatch>> {

    override suspend fun emit(value: List<VideoBatch>) {
        for (batch in value) model.applyChanges(batch)
    }
}
