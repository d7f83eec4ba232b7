/*
 * Turns an InteractionSource's focus into a state that is true only while it is focused and
 * FocusVisibility.visible is set.
 */
@file:JvmName("FocusVisibilityKt")

package com.telronix.ui.theme

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember

@Composable
fun InteractionSource.collectIsFocusVisibleAsState(): State<Boolean> {
    val focused = collectIsFocusedAsState()
    // derivedStateOf also reads FocusVisibility.visible, so changing that flag updates the result
    // even with no new focus event.
    return remember(focused) { derivedStateOf { focused.value && FocusVisibility.visible } }
}
