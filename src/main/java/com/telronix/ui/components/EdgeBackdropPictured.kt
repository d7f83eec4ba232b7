package com.telronix.ui.components

import androidx.compose.runtime.State

/**
 * Invokes the pictured callback, if any, only while [art] is present.
 */
internal fun invokePictured(
    art: BackdropArt?,
    pictured: State<(() -> Unit)?>,
) {
    // The callback is read from the State at call time, so the latest one runs.
    if (art != null) pictured.value?.invoke()
}
