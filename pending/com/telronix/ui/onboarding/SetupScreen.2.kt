package com.telronix.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.telronix.ui.i18n.LocalStrings

/**
 * Lays out one switch row per setup step on the page. Each row's title and
 * detail describe the choice for the switched-on state, and toggling the row
 * picks the other choice of the pair. The crash reports step has its own row.
 */
@Composable
fun SwitchesPage(
    page: List<SetupStep>,
    selected: (SetupStep) -> SetupChoice,
    onPick: (SetupChoice) -> Unit,
) {
    val s = LocalStrings.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        page.forEach { step ->
            val value = selected(step)
            // The crash reports step gets its own row because it has no on/off pair;
            // return@forEach skips only this step.
            if (step == SetupStep.CrashReports) {
                CrashChoice(value, onPick)
                return@forEach
            }
            // The choice for switched on, and the choice for switched off.
            val (on, off) = when (step) {
                SetupStep.Storage -> SetupChoice.LowStorage to SetupChoice.KeepWhilePlaying
                SetupStep.MobileData -> SetupChoice.SaveData to SetupChoice.NoLimits
                else -> return@forEach
            }
            // The text always comes from the on choice, so it stays the same whichever way the
            // switch is set.
            val copy = choiceCopy(s, on)
            // The row counts as switched on only when the current value equals the on choice, so
            // any other value shows it off and a tap picks the on choice.
            OptionRow(
                title = copy.title,
                detail = copy.detail,
                selected = value == on,
                role = Role.Switch,
                onClick = { onPick(if (value == on) off else on) },
                modifier = Modifier.arrowsMoveFocus(),
            )
        }
    }
}
