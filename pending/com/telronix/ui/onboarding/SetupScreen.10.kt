package com.telronix.ui.onboarding

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.min

/**
 * The setup page box: the switches page, the device and crash report choices, or the
 * choices of any other step. All but the last are laid out in a scrolling column.
 */
@Composable
private fun BoxWithConstraintsScope.SetupScreenContent(
    switches: Boolean,
    step: SetupStep,
    selected: SetupChoice,
    page: List<SetupStep>,
    recommendations: List<Recommendation>,
    choiceFor: (SetupStep) -> SetupChoice,
    pick: (SetupChoice) -> Unit,
) {
    // Largest card side that fits two cards across the width and one row under the labels.
    val side = min(
        (maxWidth - GAP) / 2 - CARD_PAD * 2,
        maxHeight - LABELS - CARD_PAD * 2,
    )
    // The switches flag is checked before step, so the switches page shows even when step is
    // Device or CrashReports.
    if (switches) {
        // Each branch remembers its own scroll state, so moving to another branch starts that
        // column at the top.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
        ) {
            SwitchesPage(page, choiceFor, pick)
        }
    } else if (step == SetupStep.Device) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
        ) {
            DeviceChoices(recommendations, selected, pick)
        }
    } else if (step == SetupStep.CrashReports) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
        ) {
            CrashChoice(selected, pick)
        }
    } else {
        // Only this branch uses side. It does not scroll, because side already keeps one row of
        // cards within the height.
        Choices(step, selected, side, pick)
    }
}
