/*
 * Disposal result that calls the model's stop when the effect is disposed.
 */
package com.telronix.ui.browse

import androidx.compose.runtime.DisposableEffectResult

internal class StopOnDispose(
    private val model: AddChatsViewModel,
) : DisposableEffectResult {

    override fun dispose() = model.stop()
}
