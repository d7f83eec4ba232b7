/*
 * Draws the shared frame of each onboarding step: a header with the logo, the group name, a step
 * counter and an optional Skip all action; a progress strip; a content slot; and a bottom row with
 * an optional Back and a primary button. StepFrame measures its space to pick a wide or narrow
 * layout, pads itself according to deviceForm(), and passes the wide flag to the step's content.
 * On phones, swipeSteps maps horizontal drags onto the same onPrimary and onBack callbacks as the
 * buttons. QuietButton renders the secondary actions, StepBar renders the strip, and StepHeading
 * gives steps a matching title block.
 */
package com.telronix.ui.onboarding

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.telronix.data.DeviceForm
import com.telronix.i18n.Messages
import com.telronix.ui.components.deviceForm
import com.telronix.ui.components.Micro
import com.telronix.ui.components.pressScale
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.Tv
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusRing

/** The wide layout starts at this width (in landscape only); the writing column's widths. */
private val WIDE_FROM = 560.dp
/**
 * StepFrame caps its Column width with these values. Whenever wide is false the narrow cap
 * applies, including landscape screens narrower than WIDE_FROM.
 */
private val NARROW_MAX = 600.dp
private val WIDE_MAX = 1_200.dp

/** The height of a quiet button, and the step bar's thickness and gaps. */
private val QUIET_HEIGHT = 40.dp
/**
 * The gaps are fixed widths while the capsules share the leftover width by weight, so on a flow
 * with many steps the capsules shrink but the gaps stay the same.
 */
private val BAR = 4.dp
private val STEP_GAP = 3.dp
private val GROUP_GAP = 12.dp

/** How far a drag has to travel to turn a step. */
private val SWIPE_TURN = 56.dp

/**
 * The shared chrome of a setup step. The frame paints the brand, where the path stands, the
 * way out and the one primary button; the step describes only its own content.
 */
@Composable
fun StepFrame(
    group: String,
    position: FlowPosition,
    primary: String,
    onPrimary: () -> Unit,
    onBack: (() -> Unit)?,
    onSkipAll: (() -> Unit)?,
    modifier: Modifier = Modifier,
    primaryFocus: FocusRequester? = null,
    onPrimaryFocused: () -> Unit = {},
    content: @Composable (wide: Boolean) -> Unit,
) {
    val s = LocalStrings.current
    val form = deviceForm()
    // The TV form uses the theme's TV safe margins, the desktop form uses fixed margins, and the
    // phone form uses the system safe-drawing insets plus 16dp.
    val inset = when (form) {
        DeviceForm.Tv -> Modifier.padding(horizontal = Tv.safeH, vertical = Tv.safeV)
        DeviceForm.Desktop -> Modifier.padding(horizontal = 40.dp, vertical = 28.dp)
        DeviceForm.Phone ->
            Modifier.windowInsetsPadding(WindowInsets.safeDrawing).padding(16.dp)
    }
    // swipeSteps comes before the inset, so drags are caught across the whole screen, including
    // the padded margins. A backward swipe does nothing when onBack is null.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Tone.background)
            .then(if (form == DeviceForm.Phone) Modifier.swipeSteps(onPrimary) { onBack?.invoke() } else Modifier)
            .then(inset),
        contentAlignment = Alignment.Center,
    ) {
        // The padding is applied before this layout, so maxWidth and maxHeight are the space
        // inside the insets. For example, 800x400 is wide, 500x300 is narrow because 500 is below
        // 560, and a portrait 700x900 is narrow.
        val wide = maxWidth > maxHeight && maxWidth >= WIDE_FROM
        Column(
            modifier = Modifier.widthIn(max = if (wide) WIDE_MAX else NARROW_MAX).fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The logo is drawn exactly once: here, above the header in the narrow layout, or at
            // the start of the header row in the wide one.
            if (!wide) {
                stepChromeLogo()
                Spacer(Modifier.height(12.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (wide) {
                    stepChromeLogo()
                    Spacer(Modifier.width(24.dp))
                }
                // The weight gives the label and the counter all the spare width, which pushes
                // Skip all to the end of the row.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        group,
                        color = Tone.accent,
                        style = MaterialTheme.typography.labelLarge,
                        maxLines = 1,
                    )
                    // position.index counts from zero, so index 2 of 9 is shown as setupStep(3,
                    // 9).
                    Text(
                        s.setupStep(position.index + 1, position.total),
                        color = Tone.muted,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1,
                    )
                }
                if (onSkipAll != null) {
                    QuietButton(s.setupSkipAll, modifier = Modifier.arrowsMoveFocus(), onClick = onSkipAll)
                } else {
                    // When there is no Skip all, this spacer keeps the header at a button's
                    // height, so the strip and the content do not shift between steps that have it
                    // and steps that don't.
                    Spacer(Modifier.height(QUIET_HEIGHT))
                }
            }
            Spacer(Modifier.height(6.dp))
            StepBar(position)
            Spacer(Modifier.height(if (wide) 20.dp else 16.dp))
            // The content box takes all the leftover height, which keeps the button row at the
            // bottom of the frame.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                content(wide)
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (onBack != null) {
                    QuietButton(
                        s.setupBack,
                        icon = true,
                        modifier = Modifier.arrowsMoveFocus(),
                        onClick = onBack,
                    )
                }
                // This spacer pushes the primary button to the end whether or not Back is shown.
                Spacer(Modifier.weight(1f))
                // The focus requester is attached only when the caller passes one.
                // onPrimaryFocused runs each time the button gains focus, not once.
                SetupButton(
                    primary,
                    primary = true,
                    modifier = (if (primaryFocus != null) Modifier.focusRequester(primaryFocus) else Modifier)
                        .onFocusChanged { if (it.isFocused) onPrimaryFocused() }
                        .arrowsMoveFocus(),
                    onClick = onPrimary,
                )
            }
        }
    }
}

/**
 * The path as one strip: a capsule per step, a wider space where each group begins. Steps
 * before the current one stay faintly lit. Decorative — the real progress is announced as
 * text beside it.
 */
@Composable
private fun StepBar(position: FlowPosition) {
    // clearAndSetSemantics with an empty block removes the strip and its capsules from the
    // accessibility tree.
    Row(
        modifier = Modifier.fillMaxWidth().clearAndSetSemantics {},
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // step is a running index across all groups, so it can be compared with position.index for
        // the whole flow. Empty groups are filtered out so they add no gap. For example, groups
        // [2, 0, 3] with index 3 give capsules 0 and 1, a gap, then 2, 3 and 4: capsule 3 is
        // accent, 0 to 2 are dimmed and 4 is unlit.
        var step = 0
        position.groups.filter { it > 0 }.forEachIndexed { g, stepsInGroup ->
            if (g > 0) Spacer(Modifier.width(GROUP_GAP))
            repeat(stepsInGroup) { within ->
                if (within > 0) Spacer(Modifier.width(STEP_GAP))
                // The post-increment gives this capsule its own index and advances the counter for
                // the next one.
                val at = step++
                val color by animateColorAsState(
                    when {
                        at == position.index -> Tone.accent
                        // Steps already passed keep the accent colour at 45% alpha.
                        at < position.index -> Tone.accent.copy(alpha = 0.45f)
                        else -> Tone.surfaceHigh
                    },
                    label = "stepBar",
                )
                // Each capsule gets an equal weight, so capsules within and across groups are all
                // the same width.
                Box(Modifier.weight(1f).height(BAR).clip(CircleShape).background(color))
            }
        }
    }
}

/**
 * A horizontal drag turns the steps: a turn leftward in a left-to-right reading (rightward
 * in RTL) advances, the reverse turn backs up.
 */
fun Modifier.swipeSteps(onNext: () -> Unit, onBack: () -> Unit): Modifier = composed {
    // The layout direction flips which drag direction counts as forward.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val threshold = with(LocalDensity.current) { SWIPE_TURN.toPx() }
    // `pointerInput` is only re-launched when its keys change, so it reads the callbacks
    // through updated state instead of keeping the ones it was first handed.
    val nextState = rememberUpdatedState(onNext)
    val backState = rememberUpdatedState(onBack)
    // The gesture restarts only when the direction or the pixel threshold (which depends on
    // density) changes.
    pointerInput(rtl, threshold) {
        // travel holds the signed horizontal pixels moved in the current drag and is reset when a
        // drag starts. Only onDragEnd acts on it, so a cancelled drag calls neither callback.
        var travel = 0f
        detectHorizontalDragGestures(
            onDragStart = { travel = 0f },
            onDragEnd = {
                val forward = if (rtl) travel else -travel
                when {
                    forward >= threshold -> nextState.value()
                    forward <= -threshold -> backState.value()
                }
            },
        ) { _, dragAmount -> travel += dragAmount }
    }
}

/**
 * The secondary actions — Back and Skip all. They are plain text by default and turn into
 * filled focus chips when focus visibly reaches them.
 */
@Composable
fun QuietButton(
    label: String,
    icon: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The one interaction source is shared by pressScale, clickable and the focus state, so the
    // press scale and the focus fill follow the clickable's own interactions.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusVisibleAsState()
    val phone = deviceForm() == DeviceForm.Phone
    Row(
        modifier = modifier
            .pressScale(interaction, Micro.PillPressScale)
            .height(QUIET_HEIGHT)
            .clip(CircleShape)
            .background(if (focused) Tone.focusFill else Color.Transparent)
            .focusRing(focused, CircleShape)
            .clickable(
                interactionSource = interaction,
                // No indication on remote and desktop, the platform ripple on a phone.
                indication = if (phone) LocalIndication.current else null,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and the label share the tint, so both switch colours together on focus.
        val tint = if (focused) Tone.onFocusFill else Tone.text
        if (icon) {
            // The icon has no content description because the label beside it names the action.
            Icon(TmIcons.arrowBack, null, modifier = Modifier.size(18.dp), tint = tint)
            Spacer(Modifier.width(6.dp))
        }
        Text(
            label,
            color = tint,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
        )
    }
}

/** A step's own heading block: a title and an optional body line. */
@Composable
fun StepHeading(title: String, body: String?, modifier: Modifier = Modifier) {
    // When body is null, only the title is drawn, and the 8dp spacing applies only between
    // children that are present.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = Tone.text, style = MaterialTheme.typography.headlineMedium)
        if (body != null) {
            Text(body, color = Tone.muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
