package com.telronix.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.telronix.data.Recommendation
import com.telronix.data.SettingsStore
import com.telronix.online.OnlineMetadata
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Moves focus with the arrow keys on key down. Any other key is passed on
 * untouched, so the centre press is left to the buttons themselves.
 */
@Composable
fun Modifier.arrowsMoveFocus(): Modifier {
    val focusManager = LocalFocusManager.current
    // The preview handler runs before the focused child's own key handlers.
    return onPreviewKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        val direction =
            when (event.key) {
                Key.DirectionLeft -> FocusDirection.Left
                Key.DirectionRight -> FocusDirection.Right
                Key.DirectionUp -> FocusDirection.Up
                Key.DirectionDown -> FocusDirection.Down
                else -> return@onPreviewKeyEvent false
            }
        focusManager.moveFocus(direction)
        // Returning true consumes the arrow key, so the focused child never sees it and focus
        // moves only once.
        true
    }
}

/**
 * Flips the content horizontally under a right-to-left layout direction and
 * leaves it unchanged otherwise.
 */
@Composable
private fun Modifier.mirrored(): Modifier {
    val layoutDirection = LocalLayoutDirection.current
    return if (layoutDirection == LayoutDirection.Rtl) {
        // A negative horizontal scale mirrors the content around its centre.
        graphicsLayer(scaleX = -1f)
    } else {
        this
    }
}

// The user's pick for a step, or the step's current value when nothing was picked.
private fun selectedOn(
    values: SetupValues,
    picks: MutableState<Map<SetupStep, SetupChoice>>,
    on: SetupStep,
): SetupChoice = picks.value[on] ?: values.current(on)

private fun next(
    page: List<SetupStep>,
    values: SetupValues,
    picks: MutableState<Map<SetupStep, SetupChoice>>,
    scope: CoroutineScope,
    settings: SettingsStore,
    online: OnlineMetadata?,
    recommendations: List<Recommendation>,
    crashReporting: CrashReporting,
    state: SetupState,
    onFinished: () -> Unit,
) {
    page.forEach { step ->
        val choice = selectedOn(values, picks, step)
        // Only settings that actually changed are written.
        if (choice != values.chosen(step)) {
            // Applied asynchronously without awaiting; a failure is swallowed and
            // the wizard still advances below.
            scope.launch {
                runCatching {
                    choice.applyTo(
                        settings,
                        online?.let { o -> { enabled: Boolean -> o.setEnabled(enabled) } },
                        recommendations,
                        crashReporting.onChange,
                    )
                }
            }
        }
    }
    // When state.next() returns false there is no further step, so the wizard finishes. This runs
    // right after the writes are launched and does not wait for them.
    if (!state.next()) onFinished()
}

private fun mark(
    picks: MutableState<Map<SetupStep, SetupChoice>>,
    primaryFocus: FocusRequester,
    choice: SetupChoice,
    remoteNavigation: Boolean,
    slideLandsFocus: Boolean,
) {
    // Adding the pair replaces any earlier pick for the same step. Assigning a new map, rather
    // than mutating the old one, is what lets the state change be observed.
    picks.value = picks.value + (choice.step to choice)
    // Under remote navigation, return focus to the primary control unless the
    // slide places focus itself.
    if (remoteNavigation && !slideLandsFocus) {
        // A failure to take focus is ignored.
        runCatching { primaryFocus.requestFocus() }
    }
}
