/*
 * Exposes three read-only states and one writable flag through property delegates, so reads see
 * current values and assigning asked writes the backing MutableState.
 */
package com.telronix.ui.browse

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.telronix.data.SeasonDownload

private class SeasonButtons(
    state: State<SeasonDownload.State>,
    unwatchedLeft: State<Boolean>,
    progress: State<Float?>,
    asked: MutableState<Boolean>,
) {
    val state by state
    val unwatchedLeft by unwatchedLeft
    val progress by progress
    var asked by asked
}
