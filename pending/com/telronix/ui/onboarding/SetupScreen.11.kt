package com.telronix.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.telronix.i18n.Messages
import com.telronix.ui.theme.Tone

// This excerpt holds the content builder of the setup screen: the wide layout, which
// places the step heading and the choices side by side, and the narrow layout, which
// stacks them in one scrolling column. It relies on the choice panels declared elsewhere
// in the file.

@Composable
private fun SetupContent(
    copy: SetupCopy,
    messages: Messages,
    switches: Boolean,
    step: SetupStep,
    selected: SetupChoice,
    picks: MutableState<Int>,
    remote: Boolean,
    page: List<SetupStep>,
    values: SetupValues,
    primaryFocus: FocusRequester,
    recommendations: List<Recommendation>,
    wide: Boolean,
) {
    // Both branches pick the same panel with the same callbacks. Only placement differs, so a
    // change to one branch's picking logic must be repeated in the other.
    if (wide) {
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(40.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This column scrolls on its own, so long heading copy stays in the left pane and
            // never shifts the choice panel beside it.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                StepHeading(title = copy.title, body = copy.body)
                Text(messages.setupLater, color = Tone.muted, style = MaterialTheme.typography.bodySmall)
            }
            // With weights 1 and 1.3, the choices get 1.3/2.3 of the width left after the 40dp
            // gap. In a 1000dp row, the 960dp left over splits into about 417dp for the heading
            // and 543dp for the choices.
            BoxWithConstraints(Modifier.weight(1.3f).fillMaxHeight(), Alignment.Center) {
                when {
                    // The switches check comes first, so a switches page overrides the
                    // step-specific panels below, including Device and CrashReports. Reordering
                    // these branches would change which panel appears.
                    switches -> SwitchesPage(
                        page = page,
                        selected = remember(picks, values) { { switchStep: SetupStep -> selectedChoiceFor(switchStep, values, picks) } },
                        onPick = remember(picks, remote, switches) {
                            { c: SetupChoice -> pickChoiceFor(c, remote, switches, picks, primaryFocus) }
                        },
                    )
                    // Each onPick lambda is remembered on picks, remote and switches, and is
                    // rebuilt only when one of them changes.
                    step == SetupStep.Device -> DeviceChoices(
                        recommendations = recommendations,
                        selected = selected,
                        onPick = remember(picks, remote, switches) { { c: SetupChoice -> deviceChoiceFor(c, remote, switches, picks, primaryFocus) } },
                    )
                    step == SetupStep.CrashReports -> CrashChoice(
                        selected = selected,
                        onPick = remember(picks, remote, switches) { { c: SetupChoice -> crashChoiceFor(c, remote, switches, picks, primaryFocus) } },
                    )
                    else -> Choices(
                        step = step,
                        selected = selected,
                        side = null,
                        onPick = remember(picks, remote, switches) { { c: SetupChoice -> stepChoiceFor(c, remote, switches, picks, primaryFocus) } },
                    )
                }
            }
        }
    } else {
        // One scroll state covers the heading, the choices and the note, so everything moves
        // together on narrow screens.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            StepHeading(title = copy.title, body = copy.body)
            when {
                switches -> SwitchesPage(
                    page = page,
                    selected = remember(picks, values) { { switchStep: SetupStep -> selectedChoiceFor(switchStep, values, picks) } },
                    onPick = remember(picks, remote, switches) {
                        { c: SetupChoice -> pickChoiceFor(c, remote, switches, picks, primaryFocus) }
                    },
                )
                step == SetupStep.Device -> DeviceChoices(
                    recommendations = recommendations,
                    selected = selected,
                    onPick = remember(picks, remote, switches) { { c: SetupChoice -> deviceChoiceFor(c, remote, switches, picks, primaryFocus) } },
                )
                step == SetupStep.CrashReports -> CrashChoice(
                    selected = selected,
                    onPick = remember(picks, remote, switches) { { c: SetupChoice -> crashChoiceFor(c, remote, switches, picks, primaryFocus) } },
                )
                else -> Choices(
                    step = step,
                    selected = selected,
                    side = null,
                    onPick = remember(picks, remote, switches) { { c: SetupChoice -> stepChoiceFor(c, remote, switches, picks, primaryFocus) } },
                )
            }
            // Here the later-setup note comes after the choices, while the wide layout puts it
            // under the heading.
            Text(messages.setupLater, color = Tone.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}
