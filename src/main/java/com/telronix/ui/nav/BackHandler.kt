package com.telronix.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

/** The shell's back stack, which Esc and the mouse's back button reach. */
val LocalBackStack = staticCompositionLocalOf { BackStack() }

/**
 * Claims Back for [onBack] while [enabled] and this composable is shown; the most recently
 * added enabled handler wins.
 */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val stack = LocalBackStack.current
    val entry = remember { BackStack.Entry(enabled, onBack) }
    SideEffect {
        entry.enabled = enabled
        entry.onBack = onBack
    }
    DisposableEffect(stack, entry) {
        stack.add(entry)
        onDispose { stack.remove(entry) }
    }
}
