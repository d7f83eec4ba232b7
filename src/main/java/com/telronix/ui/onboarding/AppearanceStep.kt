/*
 * Renders an onboarding step where the user picks theme, pure black, accent, interface size and
 * wallpaper colours, next to a small mock library row. Each pick launches a coroutine that writes
 * to SettingsStore, and the screen reads those settings back as collected flows, so pills,
 * switches and preview redraw from stored values rather than local state. StepFrame says whether
 * the space is wide, and the step then lays out side by side or stacked. Off phone, a launched
 * effect keeps asking for focus on the primary button until StepFrame reports that button focused.
 */
package com.telronix.ui.onboarding

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.telronix.data.Accent
import com.telronix.data.DeviceForm
import com.telronix.data.SettingsStore
import com.telronix.data.ThemeChoice
import com.telronix.data.UiScale
import com.telronix.i18n.Strings
import com.telronix.ui.components.AccentSwatches
import com.telronix.ui.components.RevealUnder
import com.telronix.ui.components.deviceForm
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.nav.BackHandler
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusRing
import com.telronix.ui.theme.rememberUiScale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Onboarding step for theme, accent and interface size, shown next to a small preview.
 *
 * Every choice is written to [settings] as soon as it is picked.
 */
@Composable
fun AppearanceStep(
    settings: SettingsStore,
    onNext: () -> Unit,
    onSkipAll: () -> Unit,
    modifier: Modifier = Modifier,
    before: Int = 0,
    groups: List<Int> = listOf(1),
    moreAfter: Boolean = true,
) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    val form = deviceForm()

    // Each flow is collected with a default, so the first frame shows ThemeChoice.default,
    // Accent.default and switches off until the store emits.
    val theme by settings.themeChoice.collectAsState(ThemeChoice.default)
    val scale by rememberUiScale(settings)
    val wallpaper by settings.dynamicColour.collectAsState(false)
    val pureBlack by settings.pureBlack.collectAsState(false)
    val accent by settings.accent.collectAsState(Accent.default)

    val nextFocus = remember { FocusRequester() }
    // Set only through StepFrame's onPrimaryFocused callback and read by the focus loop at the
    // end, which stops once it is true.
    var pointerTookFocus by remember { mutableStateOf(false) }

    // Back skips the rest of the flow instead of returning to an earlier step.
    BackHandler(onBack = onSkipAll)
    // For example, before = 0, groups = [1], moreAfter = false gives 0 + 1 == 1, so the step is
    // last: the button reads Done and skip-all is hidden. With the default moreAfter = true it is
    // never last.
    val isLast = before + 1 == groups.sum() && !moreAfter

    StepFrame(
        group = s.setupGroupAppearance,
        position = FlowPosition(before, groups),
        primary = if (isLast) s.setupDone else s.setupNext,
        onPrimary = onNext,
        onBack = null,
        onSkipAll = if (isLast) null else onSkipAll,
        modifier = modifier,
        primaryFocus = nextFocus,
        onPrimaryFocused = { pointerTookFocus = true },
    ) { wide ->
        val controls = @Composable {
            // Built once as a lambda so both layouts place the same sections.
            Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
                Section(s.settingsTheme, themeDetail(s, theme, form)) {
                    // The selected pill changes only after the store emits the new theme back
                    // through the collected flow.
                    Pills(
                        options = ThemeChoice.entries,
                        selected = theme,
                        label = { it.label },
                        onPick = { scope.launch { settings.setThemeChoice(it) } },
                    )
                }

                // Offered only for themes that can show a pure black surface.
                RevealUnder(visible = theme.offersPureBlack) {
                    // Toggles by writing the inverse of the last collected value.
                    OptionRow(
                        title = s.settingsPureBlack,
                        detail = s.themeBlackDetail,
                        selected = pureBlack,
                        onClick = { scope.launch { settings.setPureBlack(!pureBlack) } },
                        role = Role.Switch,
                    )
                }

                // With wallpaper colours on, the accent swatches are disabled.
                val wallpaperWins = form == DeviceForm.Phone && wallpaperColoursOffered && wallpaper
                // The caption also follows wallpaperWins, so it explains why the swatches are
                // disabled.
                Section(
                    s.settingsAccent,
                    if (wallpaperWins) s.settingsAccentWallpaper else s.settingsAccentDetail,
                ) {
                    AccentSwatches(
                        selected = accent,
                        onPick = { scope.launch { settings.setAccent(it) } },
                        enabled = !wallpaperWins,
                    )
                }

                Section(s.interfaceSize, s.interfaceSizeDetail) {
                    Pills(
                        options = UiScale.entries,
                        selected = scale,
                        label = { it.label },
                        onPick = { scope.launch { settings.setUiScale(it) } },
                    )
                }

                // Phone only.
                if (form == DeviceForm.Phone && wallpaperColoursOffered) {
                    // Its value also feeds wallpaperWins above, so switching it on disables the
                    // accent swatches on the next recomposition.
                    OptionRow(
                        title = s.settingsWallpaperColours,
                        detail = if (wallpaper) s.settingsWallpaperColoursOn
                                      else s.settingsWallpaperColoursOff,
                        selected = wallpaper,
                        onClick = { scope.launch { settings.setDynamicColour(!wallpaper) } },
                        role = Role.Switch,
                    )
                }
            }
        }

        // The wide flag comes from StepFrame's content lambda.
        if (wide) {
            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(40.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weights 1 and 1.3 split the width left after the 40dp gap about 43% to 57%, and
                // each column scrolls on its own.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    StepHeading(s.setupAppearanceTitle, s.setupAppearanceBody)
                    // Capped at 360dp so the preview does not stretch across a wide left column.
                    Preview(Modifier.widthIn(max = 360.dp).fillMaxWidth())
                    Text(
                        text = s.setupLater,
                        color = Tone.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // fillMaxHeight with a centred arrangement keeps the controls vertically centred
                // when they fit.
                Column(
                    Modifier.weight(1.3f).fillMaxHeight().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Center,
                ) { controls() }
            }
        } else {
            // Narrow layout: one scrolling column with the preview above the controls and the
            // later note at the very end.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                StepHeading(s.setupAppearanceTitle, s.setupAppearanceBody)
                Preview(Modifier.fillMaxWidth())
                controls()
                Text(s.setupLater, color = Tone.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // Off touch, keep handing focus to the primary button for a while, until a pointer takes it.
    if (form != DeviceForm.Phone) {
        // Keyed on Unit, so it runs once each time the step enters composition.
        LaunchedEffect(Unit) {
            // The first attempt waits only for a frame; the other 39 wait a frame plus 75ms, about
            // 2.9 seconds in all plus frame time.
            repeat(40) {
                withFrameNanos { }
                if (it > 0) delay(75)
                if (pointerTookFocus) return@LaunchedEffect
                // requestFocus can throw while the requester is not yet attached to a node, so a
                // failure is dropped and retried on the next pass.
                runCatching { nextFocus.requestFocus() }
            }
        }
    }
}

/**
 * TV always uses the TV text; desktop swaps in its own text only for the System theme; phone uses
 * the plain description.
 */
internal fun themeDetail(s: Strings, theme: ThemeChoice, form: DeviceForm): String = when (form) {
    DeviceForm.Tv -> theme.tvDescription
    DeviceForm.Desktop -> if (theme == ThemeChoice.System) s.themeSystemDesktopDetail else theme.description
    DeviceForm.Phone -> theme.description
}

/** A titled setting with its choices and a caption beneath. */
@Composable
internal fun Section(title: String, detail: String, choices: @Composable () -> Unit) {
    // Order is title, then the choices, then the caption beneath them.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = Tone.text, style = MaterialTheme.typography.titleMedium)
        choices()
        Text(detail, color = Tone.muted, style = MaterialTheme.typography.bodySmall)
    }
}

/** A single-select pill group. */
@Composable
internal fun <T> Pills(options: List<T>, selected: T, label: (T) -> String, onPick: (T) -> Unit) {
    // FlowRow wraps pills onto more lines when the width runs out.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // With a single option that pill is both first and last, so both arrows are held at it.
        // Selection uses equality, so a value missing from options leaves no pill selected.
        options.forEachIndexed { index, option ->
            Pill(
                label = label(option),
                selected = option == selected,
                first = index == 0,
                last = index == options.lastIndex,
                onClick = { onPick(option) },
            )
        }
    }
}

/**
 * One pill: colours from focus, selection and device form, a check mark when selected, arrow keys
 * kept inside the group at its ends, and a radio-button role for accessibility.
 */
@Composable
private fun Pill(label: String, selected: Boolean, first: Boolean, last: Boolean, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    // The same interaction source is passed to clickable below, so its focus drives this state.
    val focused by interaction.collectIsFocusVisibleAsState()
    // Only touch adds a press overlay.
    val touch = deviceForm() == DeviceForm.Phone

    // On touch the selected pill is filled with the accent; elsewhere it gets a faint accent
    // tint. Focus overrides both.
    val fill = when {
        // Focus is tested first, so a focused pill always shows the focus colours even when
        // selected.
        focused -> Tone.focusFill
        selected && touch -> Tone.accent
        selected -> Tone.accent.copy(alpha = 0.16f)
        else -> Tone.surfaceHigh
    }
    val ink = when {
        focused -> Tone.onFocusFill
        selected && touch -> Tone.onAccent
        selected -> Tone.accent
        else -> Tone.text
    }

    // At the group's ends, the arrow pointing outwards is consumed so focus stays in the group;
    // any other key passes through.
    val goingForward = LocalLayoutDirection.current.let { if (it == LayoutDirection.Rtl) first else last }
    val goingBackward = LocalLayoutDirection.current.let { if (it == LayoutDirection.Rtl) last else first }
    // The edge check comes before arrowsMoveFocus so it can consume the key first; clip comes
    // before background so the fill is round; padding comes last so the click area includes it.
    Row(
        Modifier
            .onPreviewKeyEvent { event: KeyEvent ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Returning true consumes the key; only key-down is checked, so key-up always
                // passes through.
                when (event.key) {
                    Key.DirectionRight -> goingForward
                    Key.DirectionLeft -> goingBackward
                    else -> false
                }
            }
            .arrowsMoveFocus()
            .height(40.dp)
            .clip(CircleShape)
            .background(fill)
            .focusRing(focused, CircleShape)
            .semantics { this.selected = selected }
            .clickable(interaction, if (touch) LocalIndication.current else null, onClick = onClick, role = Role.RadioButton)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The check mark adds 24dp to the pill's width, so selecting a pill can rewrap the
        // FlowRow.
        if (selected) {
            Icon(TmIcons.check, contentDescription = null, modifier = Modifier.size(18.dp), tint = ink)
            Spacer(Modifier.width(6.dp))
        }
        Text(label, color = ink, maxLines = 1, style = MaterialTheme.typography.labelLarge)
    }
}

/** A small mock of a library row, drawn with the current theme and accent. */
@Composable
private fun Preview(modifier: Modifier) {
    val s = LocalStrings.current
    // Colours come from Tone, so the preview follows the theme and accent currently applied.
    Column(
        modifier
            .clip(RoundedCornerShape(Corner.large))
            .background(Tone.surface)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = s.homeRowContinue,
            color = Tone.text,
            maxLines = 1,
            style = MaterialTheme.typography.titleSmall,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Three fixed progress fractions, one card each; equal weights split the row width
            // evenly.
            listOf(0.7f, 0.35f, 0.9f).forEach { progress ->
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A 2:3 aspect ratio makes each poster one and a half times as tall as it is
                    // wide.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .aspectRatio(2f / 3f)
                            .clip(RoundedCornerShape(Corner.medium))
                            .background(Tone.surfaceHigh),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(TmIcons.play, contentDescription = null, modifier = Modifier.size(22.dp), tint = Tone.muted)
                    }
                    // The outline-coloured track is clipped round, and the bar inside it is
                    // clipped with it.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(4.dp)
                            .clip(CircleShape)
                            .background(Tone.outline),
                    ) {
                        // Fills that share of the track, for example 0.7 colours 70% of it with
                        // the accent.
                        Box(
                            Modifier
                                .fillMaxWidth(progress)
                                .fillMaxHeight()
                                .background(Tone.accent),
                        )
                    }
                    // A bar at 80% width stands in for a title line under each card.
                    Box(
                        Modifier
                            .fillMaxWidth(0.8f)
                            .height(8.dp)
                            .clip(CircleShape)
                            .background(Tone.surfaceHigh),
                    )
                }
            }
        }
    }
}
