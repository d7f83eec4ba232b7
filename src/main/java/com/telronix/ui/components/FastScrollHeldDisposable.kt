/*
 * When disposed, sets the owner's FastScrollHeld flag to false.
 */
package com.telronix.ui.components

import androidx.compose.runtime.DisposableEffectResult

internal class FastScrollHeldDisposable(private val owner: Any) : DisposableEffectResult {
    override fun dispose() = FastScrollHeld.set(owner, false)
}
