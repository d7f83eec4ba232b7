/*
 * Starts the desktop app: it builds the settings, back stack and saved screen state, starts Td and
 * the online metadata, then opens one window whose Escape key and mouse back button both go to the
 * same back stack.
 */
package com.telronix

import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.telronix.data.SettingsStore
import com.telronix.data.Td
import com.telronix.online.OnlineMetadata
import com.telronix.ui.components.BRAND_NAME
import com.telronix.ui.nav.BackStack
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** Opens the window and starts the shell; Esc and the mouse's back button go Back; closing keeps the screens' saved state for the next start. */
fun main() {
    val settings = SettingsStore()
    val backStack = BackStack()
    Td.start(settings)
    // Building SavedUi reads its file at once, so the screens get last session's state; a missing
    // or unreadable file gives empty state.
    val saved = SavedUi()
    // Blocks until each metadata setting gives its first value, so OnlineMetadata.current is set
    // before the window composes.
    OnlineMetadata.current = runBlocking { OnlineMetadata(settings, settings.metadataOn.first(), settings.metadataKey.first()) }
    application {
        // A failed save is caught so closing still exits. Only an Escape key-down calls
        // handleBack, and the key is consumed only when handleBack returns true; other keys go on
        // to the screens.
        Window(
            onCloseRequest = { runCatching(saved::save); exitApplication() },
            title = BRAND_NAME,
            state = rememberWindowState(size = DpSize(1280.dp, 800.dp)),
            onPreviewKeyEvent = {
                it.key == Key.Escape && it.type == KeyEventType.KeyDown && backStack.handleBack()
            },
        ) {
            // The press handler wraps the whole shell, so a back-button click anywhere goes back;
            // handleBack's result is ignored here.
            Box(Modifier.onPointerEvent(PointerEventType.Press) {
                if (it.button == PointerButton.Back) backStack.handleBack()
            }) {
                SavedApp(settings, backStack, saved)
            }
        }
    }
}
