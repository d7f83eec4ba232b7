package com.telronix.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

/**
 * Track whether the current episode row is focused.
 */

internal class FocusChangeHandler(
	private val currentFocusedState: MutableState<Boolean>
) : (FocusState) -> Unit {
	override fun invoke(it: FocusState) {
		// Assigned on every focus event, so losing focus resets the flag to false.
		currentFocusedState.value = it.isFocused
	}
}
