/*
 * Builds the manage view of the setup steps: one card per applicable step, followed by a button
 * that reruns the walkthrough. SetupChoicesList reads the stored settings as flows, turns them
 * into a SetupValues snapshot and a step list, and hands each step to StepRow. Every answer comes
 * back through a single pick callback that applies it in a coroutine. StepRow shows how the step
 * stands now, then either a ChoiceSwitch or, for the Device step, the recommendation list with an
 * apply button, plus a PlaceLink when the answer is also kept elsewhere. The optional landing
 * FocusRequester is attached to at most one control: the starting step's switch or apply button,
 * or the walkthrough button when no steps are listed.
 */
package com.telronix.ui.onboarding

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.telronix.data.DeviceFit
import com.telronix.data.DeviceFitRules
import com.telronix.data.DeviceForm
import com.telronix.data.Recommendation
import com.telronix.data.SettingsStore
import com.telronix.online.OnlineMetadata
import com.telronix.ui.components.deviceForm
import com.telronix.ui.components.rememberStepTick
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusRing

import kotlinx.coroutines.launch

/**
 * The manage surface of the setup steps: one row per step that still applies, each showing
 * how it stands now with a control to change it, followed by the walkthrough button.
 *
 * Answering never navigates; each choice is applied in the background. Where a step's answer
 * also lives in one more place, the step carries a link there ([PlaceLink]).
 */
@Composable
fun SetupChoicesList(
    settings: SettingsStore,
    place: (SetupStep) -> SetupPlace?,
    onRunSetupAgain: () -> Unit,
    modifier: Modifier = Modifier,
    form: DeviceForm = deviceForm(),
    landing: FocusRequester? = null,
    /** The step that receives [landing] when it is listed; otherwise the first step does. */
    focusStep: SetupStep? = null,
    fit: DeviceFit = rememberDeviceFit(),
) {
    val s = LocalStrings.current

    val scope = rememberCoroutineScope()
    val online = OnlineMetadata.current
    // Starts as null until the store's first emission, and that null is what holds back the list
    // further down.
    val light by settings.lightSettings.collectAsState(initial = null)
    val seekThumbnails = rememberSeekThumbnailsShown()
    // The recommendations as they stood once the light settings arrived.
    val recommendations = remember(light != null) {
        // Keyed on whether light settings exist, not on their value, so this list is computed once
        // on the first emission and then stays fixed. It decides which steps are listed and what
        // Apply recommended applies, so neither shifts while the user changes settings.
        light?.let { DeviceFitRules.recommendations(fit, it, seekThumbnails, hasPictureSettings) }
    }
    // The ones that still apply, recomputed as the light settings change.
    val stillOff = light?.let {
        // Keyed on the current light settings value, so this is recomputed on every change; an
        // empty result here is what marks the Device step as applied below.
        remember(it) { DeviceFitRules.recommendations(fit, it, seekThumbnails, hasPictureSettings) }
    }

    val lowStorage by settings.lowStorageMode.collectAsState(initial = false)
    val lighterPictures by settings.lighterPictures.collectAsState(initial = false)
    val saveData by settings.saveMobileData.collectAsState(initial = false)

    // posters falls back to true when no OnlineMetadata is provided; the other three values read
    // false until their flows emit.
    val values = SetupValues(
        posters = online?.settings?.collectAsState()?.value?.enabled ?: true,
        lowStorage = lowStorage,
        lighterPictures = lighterPictures,
        saveData = saveData,
    )
    // Nothing to list until the light settings have loaded.
    if (recommendations == null) return
    // Here posters only says whether online metadata exists, not whether posters are enabled; the
    // list is rebuilt only when form, online or the fixed recommendations change.
    val steps = remember(form, online, recommendations) {
        Setup.stepsFor(form, posters = online != null, recommendations = recommendations)
    }
    // A focusStep that is not listed falls back to the first step; with no steps, starts is null
    // and no row takes landing.
    val starts = (focusStep?.takeIf { it in steps }) ?: steps.firstOrNull()

    // Applies a choice in the background; a failure is dropped.
    fun pick(choice: SetupChoice) {
        // Each pick starts its own coroutine in the composition's scope, and leaving the
        // composition cancels that scope along with any apply still running.
        scope.launch {
            runCatching {
                // The poster toggle is passed as a setter on the online metadata, or null when
                // there is none. The recommendations passed are the fixed first-load list, not
                // stillOff.
                choice.applyTo(settings, online?.let { o -> { on: Boolean -> o.enabled = on } }, recommendations)
            }
        }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            s.setupChoicesBody,
            color = Tone.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Every row gets applied = true only once the live recommendations have loaded and are
        // empty; while stillOff is null or non-empty, applied is false.
        for (step in steps) {
            StepRow(
                step = step,
                values = values,
                form = form,
                fit = fit,
                recommendations = recommendations,
                applied = stillOff != null && stillOff.isEmpty(),
                place = place(step),
                landing = if (step == starts) landing else null,
                onPick = ::pick,
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, top = 8.dp, end = 4.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                s.settingsWalkthroughBody,
                color = Tone.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The walkthrough button takes landing only when there are no steps, so landing still
            // has a target when the list is empty.
            SetupButton(
                s.settingsWalkthrough,
                modifier = if (steps.isEmpty() && landing != null) Modifier.focusRequester(landing) else Modifier,
                onClick = onRunSetupAgain,
            )
        }
    }
}

/**
 * Renders one step as a card: picture and texts on top, the step's control below, and a place link
 * last. When values.chosen gives null, the picture and detail text are left out and the status
 * line switches to the applied on/off wording.
 */
@Composable
private fun StepRow(
    step: SetupStep,
    values: SetupValues,
    form: DeviceForm,
    fit: DeviceFit,
    recommendations: List<Recommendation>,
    applied: Boolean,
    place: SetupPlace?,
    landing: FocusRequester?,
    onPick: (SetupChoice) -> Unit,
) {
    val s = LocalStrings.current

    val chosen = values.chosen(step)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Corner.large))
            .background(Tone.surfaceHigh)
            .padding(14.dp)
            .testTag("setup-choice-${step.name}"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Picture beside the answer.
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Picture size by form factor.
            val art = if (form == DeviceForm.Phone) 88.dp else 112.dp

            // Without a chosen answer there is no picture, and the weighted text column takes the
            // whole row.
            chosen?.let { choice ->
                Box(
                    modifier = Modifier
                        .size(art)
                        .clip(RoundedCornerShape(Corner.medium))
                        .background(Tone.background),
                    contentAlignment = Alignment.TopStart,
                ) {
                    ChoicePicture(choice, Modifier.fillMaxSize())
                }
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The Device step takes its title from the fit; every other step takes it from its
                // step copy.
                Text(
                    if (step == SetupStep.Device) s.fitHeadline(fit) else s.setupCopy(step).title,
                    color = Tone.text,
                    style = MaterialTheme.typography.titleMedium,
                )
                // How the step stands now.
                Text(
                    if (chosen != null) s.setupChoicesNow(s.choiceCopy(chosen).title)
                    else if (applied) s.setupChoicesDeviceOn else s.setupChoicesDeviceOff,
                    color = Tone.accent,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (chosen != null) {
                    Text(
                        s.choiceCopy(chosen).detail,
                        color = Tone.muted,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 3,
                    )
                }
                // A step whose answer lives only here says so.
                if (place == null && step != SetupStep.Device) {
                    Text(
                        s.setupChoicesOnlyHere,
                        color = Tone.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // Device gets its recommendations and an apply button; every other step a switch.
        if (step != SetupStep.Device) {
            // landing goes on the switch itself, which is the only focus stop for this step's
            // answers.
            ChoiceSwitch(
                choices = step.choices,
                selected = chosen,
                onPick = onPick,
                modifier = if (landing != null) Modifier.focusRequester(landing) else Modifier,
            )
        } else {
            RecommendationList(recommendations)
            // Once the live recommendations are empty the apply button is removed, leaving only
            // the list.
            if (!applied) {
                SetupButton(
                    s.deviceApply,
                    primary = true,
                    modifier = if (landing != null) Modifier.focusRequester(landing) else Modifier,
                    onClick = { onPick(SetupChoice.ApplyRecommended) },
                )
            }
        }

        // The link's label carries place.name into the string, and place.open is passed through
        // unchanged as the click action.
        if (place != null) {
            PlaceLink(
                label = s.setupChoicesAlsoIn(place.name),
                onClick = place.open,
            )
        }
    }
}

/**
 * The step's choices as one segmented switch. The whole switch is a single focus stop:
 * D-pad left/right picks a segment by position, and centre, Enter or Space flips to the
 * other choice. Pointer taps and accessibility clicks pick a segment directly.
 */
@Composable
private fun ChoiceSwitch(
    choices: List<SetupChoice>,
    selected: SetupChoice?,
    onPick: (SetupChoice) -> Unit,
    modifier: Modifier = Modifier,
) {
    val s = LocalStrings.current
    val tick = rememberStepTick()
    // Remembered against selected so each call compares with the current answer. tick runs only
    // when the answer actually changes, while onPick runs every time, including when a tap or
    // accessibility click re-picks the selected choice.
    val pick = remember(selected, tick, onPick) {
        { choice: SetupChoice ->
            if (choice != selected) tick()
            onPick(choice)
        }
    }
    // The switch as a whole takes focus and paints it.
    val interactions = remember { MutableInteractionSource() }
    // Focus visibility comes from the row's own interaction source, which the focusable modifier
    // below also reports into.
    val focused by interactions.collectIsFocusVisibleAsState()
    // Read on each composition and used by the key handler to mirror left and right.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val pill = RoundedCornerShape(Corner.medium)
    val cell = RoundedCornerShape(Corner.small)
    // The key handler sits ahead of focusable in the chain, so it receives key events while this
    // row holds focus. The segments have no focusable of their own, which keeps the whole switch a
    // single stop.
    Row(
        modifier = modifier
            .fillMaxWidth()
            // IntrinsicSize.Min sizes the height to the tallest segment.
            .height(IntrinsicSize.Min)
            .clip(pill)
            .background(if (focused) Tone.focusFill.copy(alpha = 0.35f) else Tone.background)
            .focusRing(focused, pill)
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // The fallback to the first choice covers a list in which no entry differs from
                // selected. Example: choices [A, B] with A selected gives B; with nothing selected
                // it gives A.
                val others = choices.firstOrNull { it != selected } ?: choices.first()
                val landing = when (event.key) {
                    // Left and right index positions 0 and 1 directly, so this handler needs at
                    // least two choices. In RTL the indices swap, so each arrow lands on the
                    // segment on that side of the screen.
                    Key.DirectionLeft -> choices[if (rtl) 1 else 0]
                    Key.DirectionRight -> choices[if (rtl) 0 else 1]
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter, Key.Spacebar -> others
                    else -> return@onKeyEvent false
                }
                // Skips moves that change nothing, for example Left while the first segment is
                // already selected in LTR.
                if (landing != selected) pick(landing)
                // Left, right and the select keys are consumed even when nothing changes, so they
                // never move focus out of the switch. Other keys, such as up and down, return
                // false and fall through to normal focus movement.
                true
            }
            .focusable(interactionSource = interactions)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (choice in choices) {
            // pointerInput below is keyed on choice and pick, so the tap detector restarts with
            // the new pick whenever selected changes. Without that, a tap would compare against a
            // stale selection when deciding whether to tick.
            val isSelected = choice == selected
            val copy = s.choiceCopy(choice).title
            // Each segment is a radio button for accessibility and answers pointer taps.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(cell)
                    .background(if (isSelected) Tone.accent else Color.Transparent)
                    .semantics {
                        role = Role.RadioButton
                        this.selected = isSelected
                        onClick(label = copy, action = {
                            pick(choice)
                            true
                        })
                    }
                    .pointerInput(choice, pick) { detectTapGestures { pick(choice) } }
                    .testTag("setup-answer-${choice.name}")
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Selection is already exposed through the selected semantics above, so the
                    // check icon carries no content description.
                    if (isSelected) {
                        Icon(
                            TmIcons.check,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = Tone.onAccent,
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(
                        copy,
                        color = if (isSelected) Tone.onAccent else Tone.text,
                        style = MaterialTheme.typography.labelLarge,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                    )
                }
            }
        }
    }
}

/** A link to the other place where a step's answer lives. */
@Composable
private fun PlaceLink(label: String, onClick: () -> Unit) {
    val interactions = remember { MutableInteractionSource() }
    val focused by interactions.collectIsFocusVisibleAsState()
    // Only the Phone form counts as touch; every other form gets no ripple.
    val touch = deviceForm() == DeviceForm.Phone
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (focused) Tone.focusFill else Color.Transparent)
            .focusRing(focused, CircleShape)
            // Ripple only on touch; elsewhere the focus ring is the feedback.
            .clickable(
                interactionSource = interactions,
                indication = if (touch) LocalIndication.current else null,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        // Text and chevron share one tone, which flips to onFocusFill while the focus fill is
        // painted behind them.
        val tone = if (focused) Tone.onFocusFill else Tone.accent
        Text(
            label,
            color = tone,
            style = MaterialTheme.typography.labelLarge,
        )
        Spacer(Modifier.width(4.dp))
        // The chevron points in the reading direction.
        Icon(
            if (LocalLayoutDirection.current == LayoutDirection.Rtl) TmIcons.chevronLeft else TmIcons.chevronRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = tone,
        )
    }
}
