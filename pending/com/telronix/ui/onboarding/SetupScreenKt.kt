package com.telronix.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.telronix.data.Recommendation
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Tone

/**
 * Selection is owned by the caller and only reported through onPick.
 */
@Composable
private fun DeviceChoices(
    recommendations: List<Recommendation>,
    selected: SetupChoice,
    onPick: (SetupChoice) -> Unit,
) {
    val s = LocalStrings.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // The concrete recommendations, shown above the choices so the
        // choice is informed.
        RecommendationList(
            recommendations,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Corner.large))
                    .background(Tone.surfaceHigh)
                    .padding(16.dp),
        )
        // Every choice other than ApplyRecommended gets the not-now texts, so any further choice
        // in SetupStep.Device would show those labels.
        SetupStep.Device.choices.forEach { choice ->
            val accept = choice == SetupChoice.ApplyRecommended
            // The click lambda is remembered per choice and onPick, so rows keep a stable callback
            // across recompositions.
            OptionRow(
                title = if (accept) s.deviceApply else s.deviceNotNow,
                detail = if (accept) s.setupDeviceApplyDetail else s.setupDeviceNotNowDetail,
                selected = selected == choice,
                modifier = Modifier.arrowsMoveFocus(),
                // Mark the recommended choice.
                recommended = accept,
                onClick = remember(onPick, choice) { { onPick(choice) } },
            )
        }
    }
}

@Composable
private fun CrashChoice(
    selected: SetupChoice,
    onPick: (SetupChoice) -> Unit,
) {
    // Any selection other than CrashReportsOn counts as off, so the first tap always sends
    // CrashReportsOn. The callback is remembered with `on` as a key, so it is rebuilt after each
    // flip and sends the opposite of the current state.
    val on = selected == SetupChoice.CrashReportsOn
    // Re-tap flips it: the control reads as a checkbox, not a
    // one-way switch.
    CrashReportsQuestion(
        on,
        remember(on, onPick) {
            { onPick(if (on) SetupChoice.CrashReportsOff else SetupChoice.CrashReportsOn) }
        },
    )
}
