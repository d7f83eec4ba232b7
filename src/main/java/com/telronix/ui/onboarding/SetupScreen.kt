package com.telronix.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.DeviceFit
import com.telronix.data.DeviceForm
import com.telronix.data.Recommendation
import com.telronix.data.SettingsStore
import com.telronix.i18n.Messages
import com.telronix.online.OnlineMetadata
import com.telronix.ui.components.deviceForm
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.nav.BackHandler
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.semantics.Role
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusRing
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.Color
import com.telronix.ui.icons.TmIcons
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.foundation.layout.Spacer
import com.telronix.ui.components.Micro
import com.telronix.ui.components.pressScale
import androidx.compose.foundation.Canvas
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.telronix.ui.theme.caution

const val FOCUS_TRIES = 40

const val FOCUS_RETRY_MS = 75L

private val GAP: Dp = 12.dp

private val CARD_PAD: Dp = 8.dp

private val LABELS: Dp = 110.dp

@Composable
fun SetupScreen(
    settings: SettingsStore,
    state: SetupState,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    /** Used for the headline of the Device step. */
    fit: DeviceFit = DeviceFit.fine,
    recommendations: List<Recommendation> = emptyList(),
    /**
     * Flow placement: position of this sheet's first step and the sizes of
     * every group in the flow (see `StepFrame`). `moreAfter = true` keeps the
     * "next" label and the skip action on the last page.
     */
    before: Int = 0,
    groups: List<Int> = listOf(state.pages.size),
    moreAfter: Boolean = false,
    /** Skip action, also used by Back when there is no previous step. Default: [onDone]. */
    onSkipAll: () -> Unit = onDone,
    /** Back from the first step; `null` falls back to [onSkipAll]. */
    onBackFromFirst: (() -> Unit)? = null,
    crashReporting: CrashReporting = CrashReporting.unavailable,
) {
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    val online = OnlineMetadata.current
    val lowStorage by settings.lowStorageMode.collectAsState(initial = false)
    val lighter by settings.lighterPictures.collectAsState(initial = false)
    val saveData by settings.saveMobileData.collectAsState(initial = false)
    val crashReports by settings.crashReports.collectAsState(initial = false)
    // Without online metadata settings, posters stay enabled.
    val posterChoice = online?.settings?.collectAsState()
    val posters = posterChoice?.value?.enabled ?: true
    val values = SetupValues(
        posters = posters,
        lowStorage = lowStorage,
        lighterPictures = lighter,
        saveData = saveData,
        crashReports = crashReports,
    )
    val form = deviceForm()
    // Every form other than Phone is treated as remote-driven.
    val remote = form != DeviceForm.Phone
    val page = state.page
    val step = state.step
    // A page holding several steps shows the shared data title and body instead of per-step copy.
    val switches = page.size > 1
    val index = state.index
    // Picks made on the current page; reset whenever the page changes.
    val picks = remember(index) { mutableStateOf<Map<SetupStep, SetupChoice>>(emptyMap()) }
    val selected = selectedOn(values, picks, step)
    val primaryFocus = remember { FocusRequester() }
    // Step index whose focus has been confirmed; ends the retry loop below.
    val focusedOn = remember { mutableStateOf<Int?>(null) }

    // Back goes to the previous step; from the first step it uses
    // [onBackFromFirst], or the skip action when there is none.
    val back: (() -> Unit)? = if (!state.isFirst) remember(state) { { state.back() } } else onBackFromFirst
    BackHandler(onBack = remember(back, onSkipAll) { { if (back != null) back() else onSkipAll() } })

    val copy = if (switches) {
        SetupCopy(strings.setupDataTitle, strings.setupDataBody)
    } else if (step == SetupStep.Device) {
        // The Device step keeps its usual copy but swaps in the fit headline.
        strings.setupCopy(step).copy(strings.fitHeadline(fit))
    } else {
        strings.setupCopy(step)
    }
    // The last page only finishes when no further part of the flow follows.
    val last = state.isLast && !moreAfter
    StepFrame(
        group = strings.setupGroupPreferences,
        position = FlowPosition(index = before + state.index, groups = groups),
        primary = if (last) strings.setupDone else strings.setupNext,
        onPrimary = remember(page, picks, values, scope, settings, online, recommendations, crashReporting, state, onDone) {
            {
                next(
                    page, values, picks, scope, settings, online, recommendations, crashReporting,
                    state = state, onFinished = onDone,
                )
            }
        },
        onBack = back,
        onSkipAll = if (last) null else onSkipAll,
        modifier = modifier,
        primaryFocus = primaryFocus,
        onPrimaryFocused = remember(state) {
            { focusedOn.value = state.index }
        },
    ) { wide ->
        SetupContent(
            copy = copy,
            messages = strings,
            switches = switches,
            step = step,
            selected = selected,
            picks = picks,
            remote = remote,
            page = page,
            values = values,
            primaryFocus = primaryFocus,
            recommendations = recommendations,
            wide = wide,
        )
    }

    // On remote-driven forms, keep requesting focus for the primary control
    // frame by frame until the step's focus is confirmed.
    if (remote) {
        val stepIndex = state.index
        // Keyed on the step index so the retries restart for each step. The first try comes after
        // one frame, later ones after a frame plus FOCUS_RETRY_MS, so 40 tries take about 39 × 75
        // = 2925 ms plus frames at most.
        LaunchedEffect(stepIndex) {
            repeat(FOCUS_TRIES) { iteration ->
                withFrameNanos {}
                if (iteration > 0) delay(FOCUS_RETRY_MS)
                val landed = focusedOn.value
                // Compares against the current index, so a confirmation left over from an earlier
                // step does not stop the loop.
                if (landed != null && landed == state.index) return@LaunchedEffect
                // A request that throws, for example before the requester is attached, is ignored
                // and tried again on the next iteration.
                runCatching { primaryFocus.requestFocus() }
            }
        }
    }
}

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
            val copy = s.choiceCopy(on)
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

@Composable
fun OptionRow(
    title: String,
    detail: String?,
    selected: Boolean,
    modifier: Modifier = Modifier,
    recommended: Boolean = false,
    // Role announced by accessibility services for this row.
    role: Role = Role.RadioButton,
    onClick: () -> Unit,
) {
    val s = LocalStrings.current
    // Remembered so the same source feeds both clickable and the focus-visible state across
    // recompositions.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusVisibleAsState()
    val focusShape = RoundedCornerShape(Corner.large)
    val isTouch = deviceForm() == DeviceForm.Phone
    // Selection never changes the fill; it shows only through the border and Mark.
    val bg = when {
        focused -> Tone.focusFill
        else -> Tone.surfaceHigh
    }
    // Selected rows get an accent stroke in addition to the Mark.
    val borderMod = if (selected) Modifier.border(2.dp, Tone.accent, focusShape) else Modifier
    // Keyboard focus ring, drawn only while focus is visible.
    val ring = modifier
        .fillMaxWidth()
        .clip(focusShape)
        .background(bg)
        .then(borderMod)
        .focusRing(focused, focusShape)
        // Exposes the selection state to accessibility services.
        .semantics { this.selected = selected }
    // Touch devices show the platform ripple on press. Other forms pass no indication, so the
    // focus fill and ring are the only feedback.
    val clickMod = if (isTouch) {
        ring.clickable(interactionSource = interaction, indication = LocalIndication.current, role = role, onClick = onClick)
    } else {
        ring.clickable(interactionSource = interaction, indication = null, role = role, onClick = onClick)
    }
    // Padding comes after clickable, so the padded area is filled and clickable too.
    Row(
        clickMod.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // While focused, the Mark and all text switch to onFocusFill so they stay readable on
        // focusFill.
        Mark(selected, color = if (focused) Tone.onFocusFill else Tone.accent)
        // Weight lets long text wrap instead of pushing the row wider.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                title,
                style = MaterialTheme.typography.titleSmall,
                color = if (focused) Tone.onFocusFill else Tone.text,
            )
            // A null detail adds no line, so spacedBy leaves no empty gap.
            if (detail != null) {
                Text(
                    detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (focused) Tone.onFocusFill.copy(alpha = 0.85f) else Tone.muted,
                )
            }
            if (recommended) {
                Text(
                    s.setupRecommended,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (focused) Tone.onFocusFill else Tone.accent,
                )
            }
        }
    }
}

// This file holds part of the onboarding setup screen: the check or outline mark
// drawn for a choice, and the row of selectable choice cards for a step. The
// members below live in other parts of the same file:
//   private val GAP: Dp  (spacing between choice cards)
//   @Composable private fun ChoiceCard(choice: SetupChoice, selected: Boolean, side: Dp?, modifier: Modifier, onPick: () -> Unit)
//   @Composable fun Modifier.arrowsMoveFocus(): Modifier

@Composable
fun Mark(selected: Boolean, color: Color, size: Dp = 22.dp) {
    if (selected) {
        Icon(TmIcons.checkCircle, null, Modifier.size(size), tint = color)
    } else {
        // Both branches take up a size-by-size square, so toggling selection does not shift the
        // layout. The 2dp padding keeps the outline ring inside that square.
        Box(
            Modifier
                .size(size)
                .padding(2.dp)
                .border(2.dp, Tone.outline, CircleShape)
        )
    }
}

@Composable
private fun Choices(step: SetupStep, selected: SetupChoice, side: Dp?, onPick: (SetupChoice) -> Unit) {
    // The row's height is the largest minimum intrinsic height among the cards, so cards that fill
    // their height all end up the same height.
    Row(
        Modifier.height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(GAP),
        verticalAlignment = Alignment.Top,
    ) {
        // Cards follow the order of step.choices. A card is marked when its choice equals
        // selected, so equal duplicates would all show as selected, and a selection not in the
        // list marks none.
        step.choices.forEach { c ->
            ChoiceCard(
                choice = c,
                selected = selected == c,
                side = side,
                onPick = { onPick(c) },
                // Without a fixed side, the cards share the row width equally
                modifier = (if (side == null) Modifier.weight(1f) else Modifier)
                    .arrowsMoveFocus(),
            )
        }
    }
}

/**
 * One selectable setup choice: its picture, title, detail and, when recommended, a label.
 */
@Composable
private fun ChoiceCard(
    choice: SetupChoice,
    selected: Boolean,
    side: Dp?,
    modifier: Modifier,
    onPick: () -> Unit,
) {
    val s = LocalStrings.current
    val copy = s.choiceCopy(choice)

    // Selection is shown as a 2dp accent contour; focus is shown by the fill and the focus ring.
    // The ripple indication is used on phones only.
    val interactions = remember { MutableInteractionSource() }
    val focused by interactions.collectIsFocusVisibleAsState()
    val shape = RoundedCornerShape(Corner.large)
    val touch = deviceForm() == DeviceForm.Phone

    // The width adds CARD_PAD on both sides so that, after the trailing padding, the content is
    // exactly side wide and the picture fills it. With side = 120dp the card is 120dp + 2 ×
    // CARD_PAD. Clip comes before background so the fill follows the rounded corners, and padding
    // comes last so the whole card, padding included, takes clicks and focus.
    Column(
        modifier = modifier
            .then(if (side != null) Modifier.width(side + CARD_PAD * 2) else Modifier)
            .fillMaxHeight()
            .clip(shape)
            .background(if (focused) Tone.focusFill else Tone.surfaceHigh)
            .then(
                if (selected) Modifier.border(2.dp, Tone.accent, shape) else Modifier,
            )
            .focusRing(
                focused,
                shape,
            )
            .semantics { this.selected = selected }
            .clickable(
                interactionSource = interactions,
                indication = if (touch) LocalIndication.current else null,
                role = Role.RadioButton,
                onClick = onPick,
            )
            .padding(CARD_PAD),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Without a fixed side the picture frame is a square spanning the card's width.
        val pictureModifier = Modifier
            .then(
                if (side != null) Modifier.size(side)
                else Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f),
            )
            .clip(RoundedCornerShape(Corner.medium))
            .background(Tone.background)
        // The check is declared after the picture, so it draws on top of it.
        Box(modifier = pictureModifier, contentAlignment = Alignment.TopStart) {
            ChoicePicture(choice, Modifier.fillMaxSize())
            if (selected) {
                // Screenshots pin the check to the physical top-right, so it stays put in
                // right-to-left layouts. Other pictures use TopEnd, which mirrors. The circular
                // background keeps the check readable over any picture.
                Icon(
                    imageVector = TmIcons.checkCircle,
                    contentDescription = null,
                    tint = Tone.accent,
                    modifier = Modifier
                        .align(if (choice.screenshot) AbsoluteAlignment.TopRight else Alignment.TopEnd)
                        .padding(6.dp)
                        .size(26.dp)
                        .background(Tone.background, CircleShape),
                )
            }
        }
        // Title and detail are capped at two and four lines, so long translated copy cannot grow
        // the card past those counts.
        Text(
            text = copy.title,
            style = MaterialTheme.typography.titleSmall,
            color = if (focused) Tone.onFocusFill else Tone.text,
            maxLines = 2,
        )
        // On the focus fill the detail keeps the title's colour at 85% alpha, which keeps it
        // visibly secondary.
        Text(
            text = copy.detail,
            style = MaterialTheme.typography.bodySmall,
            color = if (focused) Tone.onFocusFill.copy(alpha = 0.85f) else Tone.muted,
            maxLines = 4,
        )
        // The label is only shown for recommended choices.
        if (choice.recommended) {
            Text(
                text = s.setupRecommended,
                style = MaterialTheme.typography.labelMedium,
                color = if (focused) Tone.onFocusFill else Tone.accent,
            )
        }
    }
}

/**
 * The picture for a setup choice: its screenshot when it has one, otherwise
 * the drawn art for its step.
 */
@Composable
fun ChoicePicture(choice: SetupChoice, modifier: Modifier) {
    when {
        choice.screenshot -> SetupShot(choice, modifier)
        choice.step == SetupStep.MobileData -> MobileDataArt(choice, modifier)
        else -> StorageArt(choice, modifier)
    }
}

@Composable
fun SetupButton(
    label: String,
    icon: Boolean = false,
    primary: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // One interaction source feeds pressScale, the focus state and clickable, so the scale and
    // focus styling follow the same presses and focus moves the click handler sees.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusVisibleAsState()
    val isPhone = deviceForm() == DeviceForm.Phone
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .pressScale(interaction, Micro.PillPressScale)
            .clip(CircleShape)
            .background(
                if (focused) Tone.focusFill else if (primary) Tone.accent else Tone.surfaceHigh
            )
            .focusRing(focused, CircleShape)
            .then(if (primary && focused) Modifier.border(2.dp, Tone.text, CircleShape) else Modifier)
            .clickable(
                interactionSource = interaction,
                // Ripple only on touch devices; focus is shown by the ring elsewhere.
                indication = if (isPhone) LocalIndication.current else null,
                role = Role.Button,
                onClick = onClick
            )
            .padding(horizontal = 18.dp, vertical = 10.dp)
    ) {
        // Same precedence as the background, so each fill is paired with its matching foreground.
        val fg = when {
            focused -> Tone.onFocusFill
            primary -> Tone.onAccent
            else -> Tone.text
        }
        if (icon) {
            // The label already names the button, so the arrow has no description.
            Icon(
                imageVector = TmIcons.arrowBack,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = fg
            )
            Spacer(Modifier.width(6.dp))
        }
        Text(label, style = MaterialTheme.typography.labelLarge, color = fg)
    }
}

/**
 * Storage illustration for a setup choice: a stream row and a download row, each
 * with an icon, a spacer and a mirrored canvas bar drawn according to the choice.
 */
@Composable
private fun StorageArt(choice: SetupChoice, modifier: Modifier) {
    // Only LowStorage fills the top shape; every other choice fills the bottom one.
    val filledOnTop = choice == SetupChoice.LowStorage
    val accent = Tone.accent
    val outline = Tone.outline
    val ink = Tone.background
    val mute = Tone.muted

    Column(
        modifier = modifier.padding(14.dp),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.Start,
    ) {
        // Stream
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                TmIcons.play,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = mute,
            )
            Spacer(Modifier.width(8.dp))
            // weight(1f) comes from RowScope, so the canvas takes the width left after the 22dp
            // icon and 8dp spacer.
            Canvas(modifier = Modifier.weight(1f).height(26.dp).mirrored()) {
                // r is raw pixels, not dp, so the corner curve keeps the same pixel size on every
                // density while the strokes below scale.
                val r = 9f
                val top = if (filledOnTop)
                    // Every y here is 0 or negative, so this shape lies at or above the origin.
                    Path().apply {
                        moveTo(r, 0f); lineTo(-r, 0f)
                        quadraticBezierTo(-size.height, 0f, -size.height, -r); lineTo(-size.height, -size.height + r)
                        quadraticBezierTo(-size.height, -size.height, -size.height + r, -size.height); lineTo(0f, -size.height)
                        close()
                    } else null
                val bot = if (!filledOnTop)
                    Path().apply {
                        // Both sides span size.height, so this is a square as tall as the canvas:
                        // at 26dp and density 2, 52px per side with 9px rounded right corners.
                        moveTo(0f, 0f); lineTo(size.height - r, 0f)
                        quadraticBezierTo(size.height, 0f, size.height, r); lineTo(size.height, size.height - r)
                        quadraticBezierTo(size.height, size.height, size.height - r, size.height); lineTo(0f, size.height)
                        close()
                    } else null
                top?.let { drawPath(it, color = accent) }
                bot?.let {
                    // Fill first, then the 60% ink stroke, so the edge is drawn over the fill.
                    drawPath(it, color = outline)
                    drawPath(it, color = ink.copy(alpha = 0.6f), style = Stroke(width = 2.dp.toPx()))
                }
            }
        }
        // Download
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                TmIcons.download,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = mute,
            )
            Spacer(Modifier.width(8.dp))
            Canvas(modifier = Modifier.weight(1f).height(40.dp).mirrored()) {
                val r = 10f
                val stroke = 4f
                // Unlike the stream row, both shapes are always built: the chosen one is filled
                // and outlined, the other only stroked in half-alpha accent.
                val top = Path().apply {
                    moveTo(r, 0f); lineTo(-r, 0f)
                    quadraticBezierTo(-size.height, 0f, -size.height, -r); lineTo(-size.height, -size.height + r)
                    quadraticBezierTo(-size.height, -size.height, -size.height + r, -size.height); lineTo(0f, -size.height)
                    close()
                }
                val bot = Path().apply {
                    moveTo(0f, 0f); lineTo(size.height - r, 0f)
                    quadraticBezierTo(size.height, 0f, size.height, r); lineTo(size.height, size.height - r)
                    quadraticBezierTo(size.height, size.height, size.height - r, size.height); lineTo(0f, size.height)
                    close()
                }
                val phantom = accent.copy(alpha = 0.5f)
                if (filledOnTop) {
                    drawPath(top, color = outline)
                    drawPath(top, color = ink.copy(alpha = 0.6f), style = Stroke(width = 2.dp.toPx()))
                    // stroke is read as dp, so 4f gives 4.dp, e.g. 8px at density 2.
                    drawPath(bot, color = phantom, style = Stroke(width = stroke.dp.toPx()))
                } else {
                    drawPath(bot, color = outline)
                    drawPath(bot, color = ink.copy(alpha = 0.6f), style = Stroke(width = 2.dp.toPx()))
                    drawPath(top, color = phantom, style = Stroke(width = stroke.dp.toPx()))
                }
            }
        }
    }
}

// Draws the mobile data illustration for the setup choice: a column
// holding a row with a play icon and a canvas-drawn bar.
@Composable
private fun MobileDataArt(choice: SetupChoice, modifier: Modifier) {
    // Mobile choice: how the player streams when on mobile data.
    val save = choice == SetupChoice.SaveData
    val accent = Tone.accent
    val track = Tone.outline
    val pillFill = Tone.background
    val textMuted = Tone.muted
    Column(
        modifier = modifier.padding(14.dp),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Thumbnail: play icon
            Icon(
                TmIcons.play,
                contentDescription = null,
                tint = textMuted,
                modifier = Modifier.size(22.dp),
            )
            Spacer(Modifier.width(8.dp))
            Canvas(
                Modifier
                    .weight(1f)
                    .height(26.dp)
                    .mirrored(),
            ) {
                // Quality slider; left is low, right is high.
                val sliderH = 6.5.dp.toPx()
                val thumbR = 7.dp.toPx()
                val labelH = 9.dp.toPx()
                // The track is inset by thumbR on each side so the thumb stays inside the canvas
                // at both ends. For example, a 200px width with a 14px thumbR gives a 172px track
                // starting at x = 14.
                val trackLen = size.width - thumbR * 2f
                val trackX = thumbR
                val trackY = size.height * 0.5f
                // SaveData puts the thumb a tenth of the way along the track; any other choice
                // puts it at the far end.
                val fill = if (save) 0.1f else 1f
                val on = accent
                // Gives one dot per 14px of track, never fewer than 4, so 172px gives 12 dots.
                val dotW = (trackLen.toInt() / 14).coerceAtLeast(4)
                // dotted remainder so horizontal position is legible
                for (i in 0 until dotW) {
                    // Dots sit 0.3 of a spacing into each slot, so the last dot stops short of the
                    // track's end.
                    val cx = trackX + (trackLen * (i + .3f)) / dotW
                    // Dots are drawn first so the pills and thumb paint over them.
                    drawCircle(track, 1.1f, Offset(cx, trackY))
                }
                // Both pills share one size and top, which is 0.62 sliderH plus 0.62 labelH above
                // the track centre.
                drawRoundRect(
                    color = pillFill,
                    topLeft = Offset(
                        trackX - labelH * 3.7f,
                        trackY - sliderH * 0.62f - labelH * 0.72f + labelH * 0.1f,
                    ),
                    size = Size(labelH * 3.7f / 2f - 4.dp.toPx(), labelH * 1.36f),
                    cornerRadius = CornerRadius(2.dp.toPx()),
                )
                drawRoundRect(
                    color = on,
                    topLeft = Offset(
                        trackX + (trackLen + labelH * 3.7f) / 2f - 4.dp.toPx(),
                        trackY - sliderH * 0.62f - labelH * 0.72f + labelH * 0.1f,
                    ),
                    size = Size(labelH * 3.7f / 2f - 4.dp.toPx(), labelH * 1.36f),
                    cornerRadius = CornerRadius(2.dp.toPx()),
                )
                // Thumb sits at the chosen quality level.
                drawCircle(on, thumbR, Offset(trackX + trackLen * fill, trackY))
            }
        }
    }
}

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
    val writes = mutableListOf<Job>()
    page.forEach { step ->
        val choice = selectedOn(values, picks, step)
        // Only settings that actually changed are written.
        if (choice != values.chosen(step)) {
            // Applied asynchronously without awaiting; a failure is swallowed and
            // the wizard still advances below.
            writes += scope.launch {
                runCatching {
                    choice.applyTo(
                        settings,
                        online?.let { o -> { enabled: Boolean -> o.enabled = enabled } },
                        recommendations,
                        crashReporting.onChange,
                    )
                }
            }
        }
    }
    // When state.next() returns false there is no further step, so the wizard finishes. It
    // finishes only after the launched writes have completed.
    if (!state.next()) scope.launch { writes.joinAll(); onFinished() }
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
    picks: MutableState<Map<SetupStep, SetupChoice>>,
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
                        selected = remember(picks, values) { { switchStep: SetupStep -> selectedOn(values, picks, switchStep) } },
                        onPick = remember(picks, remote, switches) {
                            { c: SetupChoice -> mark(picks, primaryFocus, c, remoteNavigation = remote, slideLandsFocus = switches) }
                        },
                    )
                    // Each onPick lambda is remembered on picks, remote and switches, and is
                    // rebuilt only when one of them changes.
                    step == SetupStep.Device -> DeviceChoices(
                        recommendations = recommendations,
                        selected = selected,
                        onPick = remember(picks, remote, switches) { { c: SetupChoice -> mark(picks, primaryFocus, c, remoteNavigation = remote, slideLandsFocus = switches) } },
                    )
                    step == SetupStep.CrashReports -> CrashChoice(
                        selected = selected,
                        onPick = remember(picks, remote, switches) { { c: SetupChoice -> mark(picks, primaryFocus, c, remoteNavigation = remote, slideLandsFocus = switches) } },
                    )
                    else -> Choices(
                        step = step,
                        selected = selected,
                        side = null,
                        onPick = remember(picks, remote, switches) { { c: SetupChoice -> mark(picks, primaryFocus, c, remoteNavigation = remote, slideLandsFocus = switches) } },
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
                    selected = remember(picks, values) { { switchStep: SetupStep -> selectedOn(values, picks, switchStep) } },
                    onPick = remember(picks, remote, switches) {
                        { c: SetupChoice -> mark(picks, primaryFocus, c, remoteNavigation = remote, slideLandsFocus = switches) }
                    },
                )
                step == SetupStep.Device -> DeviceChoices(
                    recommendations = recommendations,
                    selected = selected,
                    onPick = remember(picks, remote, switches) { { c: SetupChoice -> mark(picks, primaryFocus, c, remoteNavigation = remote, slideLandsFocus = switches) } },
                )
                step == SetupStep.CrashReports -> CrashChoice(
                    selected = selected,
                    onPick = remember(picks, remote, switches) { { c: SetupChoice -> mark(picks, primaryFocus, c, remoteNavigation = remote, slideLandsFocus = switches) } },
                )
                else -> Choices(
                    step = step,
                    selected = selected,
                    side = null,
                    onPick = remember(picks, remote, switches) { { c: SetupChoice -> mark(picks, primaryFocus, c, remoteNavigation = remote, slideLandsFocus = switches) } },
                )
            }
            // Here the later-setup note comes after the choices, while the wide layout puts it
            // under the heading.
            Text(messages.setupLater, color = Tone.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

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

// Marks an option row as selected for accessibility services.
private fun Modifier.optionRowSelection(selected: Boolean): Modifier =
    semantics { this.selected = selected }

// Marks a choice card as selected for accessibility services.
private fun Modifier.choiceCardSelection(selected: Boolean): Modifier =
    semantics { this.selected = selected }

// Draws a rounded storage bar with a filled segment and a dot marker on top of it.
private fun DrawScope.drawStorageArt(track: Color, low: Boolean, accent: Color, ground: Color) {
    val strokeWidth = size.height * 0.42f
    val top = (size.height - strokeWidth) / 2f
    // Half the stroke width as radius makes both ends fully round.
    val corner = CornerRadius(strokeWidth / 2f, strokeWidth / 2f)
    drawRoundRect(track, Offset(0f, top), Size(size.width, strokeWidth), corner)
    val fillStart = if (low) size.width * 0.34f else 0f
    // The fill always ends at 62% of the width; when low it starts at 34%, so its width is 0.62 -
    // 0.34 = 0.28 of the bar.
    drawRoundRect(accent, Offset(fillStart, top), Size(size.width * (0.62f - (if (low) 0.34f else 0f)), strokeWidth), corner)
    val center = Offset(size.width * 0.48f, size.height / 2f)
    // The ground-colored disc is 0.12 × height wider in radius than the accent dot, leaving a gap
    // ring around it.
    drawCircle(ground, size.height * 0.42f, center)
    drawCircle(accent, size.height * 0.30f, center)
}

// Storage artwork: a framed bar filled to a low or high level.
private fun drawStorageArt(track: Color, ground: Color, low: Boolean, accent: Color, canvas: DrawScope) {
    with(canvas) {
        val used = if (low) 0.18f else 0.78f
        // outer frame
        drawRoundRect(track, topLeft = Offset.Zero, size = size, cornerRadius = CornerRadius(size.height * 0.22f))
        val inset = size.height * 0.14f
        // The inset comes off both sides; a 100x40 canvas gives inset 5.6 and inner 88.8x28.8.
        val inner = Size(size.width - inset * 2, size.height - inset * 2)
        drawRoundRect(ground, topLeft = Offset(inset, inset), size = inner, cornerRadius = CornerRadius(size.height * 0.22f))
        // Drawn after the ground so the fill sits on top of it.
        drawRoundRect(
            if (low) accent else caution,
            topLeft = Offset(inset, inset),
            size = Size(inner.width * used, inner.height),
            cornerRadius = CornerRadius(size.height * 0.22f),
        )
    }
}

// Mobile data artwork: a pill-shaped usage bar with a round knob on it.
private fun drawMobileDataArt(track: Color, save: Boolean, accent: Color, ground: Color, canvas: DrawScope) {
    with(canvas) {
        val road = size.height * 0.42f
        // Centers the track vertically; a 40-high canvas gives road 16.8 and top 11.6.
        val top = (size.height - road) / 2f
        drawRoundRect(track, topLeft = Offset(0f, top), size = Size(size.width, road), cornerRadius = CornerRadius(road / 2f))
        val used = if (save) 0.58f else 1f
        drawRoundRect(
            if (save) accent else caution,
            topLeft = Offset(0f, top),
            size = Size(size.width * used, road),
            cornerRadius = CornerRadius(road / 2f),
        )
        // knob: outer ring in the ground color, inner dot in the accent color
        val head = Offset(size.width * 0.4f, size.height / 2f)
        // Drawn after the bar so the knob covers it, and it stays at 40% width whatever the fill
        // level.
        drawCircle(ground, radius = size.height * 0.42f, center = head)
        drawCircle(accent, radius = size.height * 0.3f, center = head)
    }
}
