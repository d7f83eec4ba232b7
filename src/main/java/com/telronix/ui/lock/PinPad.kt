/*
 * Shows a four-digit PIN entry screen that either sets a new code by asking for it twice or checks
 * a typed code against the one held by the settings store. Digits arrive from the on-screen keys
 * or from a physical keyboard; both paths go through press, and the fourth digit hands the code to
 * submit. In check mode the verdict arrives in a coroutine and sets either an error message or a
 * lockout time. A ticking effect then counts the lockout down and lifts it. The layout switches
 * between a stacked column and a side-by-side row depending on the space available, and the
 * private helpers draw the dots and keys and turn key codes and wait times into digits and text.
 */
package com.telronix.ui.lock

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telronix.data.DeviceForm
import com.telronix.data.PinAttempts
import com.telronix.data.PinCheck
import com.telronix.data.PinClock
import com.telronix.data.SettingsStore
import com.telronix.i18n.L
import com.telronix.ui.components.BrandLockup
import com.telronix.ui.components.BrandSize
import com.telronix.ui.components.Haptic
import com.telronix.ui.components.IconTip
import com.telronix.ui.components.deviceForm
import com.telronix.ui.components.rememberHaptics
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.nav.BackHandler
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusRing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A 4-digit PIN pad, either for choosing a new code (entered twice) or for checking the stored one.
 *
 * Haptics and the device form are read here rather than passed in.
 */
@Composable
fun PinPad(
    settings: SettingsStore,
    purpose: PinPurpose,
    title: String,
    onDone: (String) -> Unit,
    /** null = no cancel key and no back handling. */
    onCancel: (() -> Unit)?,
    modifier: Modifier = Modifier,
    showForgot: Boolean = purpose == PinPurpose.Check,
    brand: Boolean = false,
) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var firstPin by remember { mutableStateOf<String?>(null) }
    // A new purpose (the settings' check, then the new PIN on the same pad) starts without the old error.
    var error by remember(purpose) { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    /** While this is in the future, the keypad won't take a digit. */
    var lockedUntil by remember { mutableLongStateOf(0L) }
    // Kept as state so the countdown text recomposes each time the ticking effect below refreshes
    // it; locked is recomputed from both values on every recomposition.
    var now by remember { mutableLongStateOf(PinClock.now()) }
    val locked = lockedUntil > now
    val haptics = rememberHaptics()

    /** Picks up a wait left over from earlier wrong tries. */
    LaunchedEffect(purpose) {
        // Choose mode never inherits a lockout. A failed read of the stored attempts falls back to
        // a fresh PinAttempts instead of throwing out of the effect.
        if (purpose == PinPurpose.Check) {
            val a = runCatching { settings.pinAttemptsNow() }.getOrDefault(PinAttempts())
            if (a.waitMs(PinClock.now()) > 0) lockedUntil = a.waitUntil
        }
    }
    // Restarts whenever lockedUntil changes and refreshes now once a second until the lock has
    // passed. For example, with lockedUntil 2500 ms ahead it wakes at +0, +1000 and +2000 and
    // breaks at +3000. The error is cleared only after a real lock, so an ordinary wrong-PIN
    // message survives while lockedUntil is 0. Resetting to 0 starts one more run, which breaks at
    // once.
    LaunchedEffect(lockedUntil) {
        while (true) {
            now = PinClock.now()
            if (now >= lockedUntil) break
            delay(1_000)
        }
        if (lockedUntil != 0L) error = null
        lockedUntil = 0
    }
    // Without a cancel action the pad registers no back handler, so back is left to whatever else
    // handles it.
    if (onCancel != null) BackHandler(onBack = onCancel)

    val form = deviceForm()
    val tv = form == DeviceForm.Tv
    /** Focus goes to the first digit on a TV and to the pad itself on a desktop; phones take none. */
    val firstKey = remember { FocusRequester() }
    val keypad = remember { FocusRequester() }
    /** Waits one frame so the requesters are attached before asking for focus. */
    LaunchedEffect(Unit) {
        withFrameNanos { }
        // requestFocus throws when its requester is not attached to any node, so each call is
        // wrapped to keep a missing target from crashing the screen.
        when (form) {
            DeviceForm.Tv -> runCatching { firstKey.requestFocus() }
            DeviceForm.Desktop -> runCatching { keypad.requestFocus() }
            DeviceForm.Phone -> {}
        }
    }

    // A running lockout hides any stored error and shows the remaining wait in its place.
    val shown = if (locked) waitWords(lockedUntil - now) else error

    // Choose mode: the first complete code is stored and the second is compared with it; a
    // mismatch discards the first, so the user starts both entries again. Check mode: the code is
    // verified in a coroutine, and the verdict decides between finishing, showing a message and
    // starting a lockout.
    fun submit(code: String) {
        when (purpose) {
            PinPurpose.Choose -> {
                pin = ""
                val first = firstPin
                if (first == null) {
                    firstPin = code
                    error = null
                } else if (first == code) {
                    haptics(Haptic.Confirm)
                    onDone(code)
                } else {
                    haptics(Haptic.Reject)
                    firstPin = null
                    error = s.lockPinsDiffer
                }
            }

            PinPurpose.Check -> {
                // Set before the coroutine starts, so press and erase ignore input until the
                // verdict is in.
                busy = true
                scope.launch {
                    /** Checked off the main thread. */
                    val verdict = withContext(Dispatchers.Default) {
                        settings.checkPin(code)
                    }
                    busy = false
                    // The pin is cleared only after the verdict, so all four dots stay filled
                    // while the check runs.
                    pin = ""
                    when (verdict) {
                        PinCheck.Right, PinCheck.NoPin -> {
                            haptics(Haptic.Confirm)
                            onDone(code)
                        }

                        is PinCheck.Wrong -> {
                            haptics(Haptic.Reject)
                            // A wrong code may itself start a wait. In that case the lockout text
                            // replaces the count of free tries left, and no message is shown.
                            val wait = verdict.attempts.waitMs(PinClock.now())
                            if (wait > 0) {
                                lockedUntil = verdict.attempts.waitUntil
                                error = null
                            } else error = s.lockWrong(verdict.attempts.freeLeft)
                        }

                        is PinCheck.Waiting -> {
                            haptics(Haptic.Reject)
                            // Waiting gives a duration rather than a timestamp, so it is added to
                            // the current clock.
                            lockedUntil = PinClock.now() + verdict.waitMs
                            error = null
                        }
                    }
                }
            }
        }
    }

    // Ignores digits while busy, while locked or when four are already in, and submits as soon as
    // the fourth lands. For example, "123" plus '4' gives "1234", which is passed to submit.
    fun press(d: Char) {
        if (busy || locked || pin.length >= 4) return
        haptics(Haptic.KeyTap)
        pin += d
        if (pin.length == 4) submit(pin)
    }

    // dropLast on an empty pin leaves it empty, and the tap haptic fires only when a digit is
    // actually removed.
    fun erase() {
        if (busy || locked) return
        if (pin.isNotEmpty()) haptics(Haptic.KeyTap)
        pin = pin.dropLast(1)
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Tone.background)
            /** Focusable so typed digits reach the key handler below. */
            .focusRequester(keypad)
            .focusable()
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only key-down events get this far, so a key's release is not counted a second
                // time. Digits and delete keys are consumed here, and every other key returns
                // false so arrows and the remote can still move focus across the keys.
                val digit = digitOf(e.key)
                when {
                    digit != null -> {
                        press(digit)
                        true
                    }

                    e.key == Key.Backspace || e.key == Key.Delete -> {
                        erase()
                        true
                    }

                    else -> false
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // TV keys are drawn smaller than on other forms.
        val key = if (tv) 64.dp else 72.dp
        // Greys out the keys while press and erase would refuse input anyway; keyboard input still
        // goes through press, which checks the same conditions again.
        val enabled = !busy && !locked
        // The title switches to the repeat prompt once the first entry of a new PIN is stored. The
        // message line reserves two lines even when empty, so the keys do not shift when a message
        // appears.
        val header: @Composable () -> Unit = {
            if (brand) BrandLockup(Modifier.padding(bottom = 24.dp), BrandSize.Medium)
            Icon(TmIcons.lock, null, Modifier.size(32.dp), tint = Tone.accent)
            Spacer(Modifier.height(12.dp))
            Text(
                text = if (purpose == PinPurpose.Choose && firstPin != null) s.lockRepeatPin else title,
                style = MaterialTheme.typography.titleLarge, color = Tone.text,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(20.dp))
            Dots(pin.length)
            Text(
                text = shown ?: "",
                color = if (locked) Tone.caution else Tone.danger,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                minLines = 2,
                modifier = Modifier.padding(top = 12.dp, bottom = 8.dp),
            )
        }
        val keys: @Composable () -> Unit = {
            // The digits keep the same left-to-right order in every layout direction.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    for (row in listOf("123", "456", "789")) {
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            // Only the '1' key carries the TV focus requester, so on TV initial
                            // focus lands on the top-left digit.
                            for (d in row) PadKey(
                                size = key, label = "$d",
                                modifier = if (d == '1') Modifier.focusRequester(firstKey) else Modifier,
                                enabled = enabled,
                            ) { press(d) }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        if (onCancel != null) {
                            PadKey(key, s.commonCancel, small = true, onClick = onCancel)
                        } else {
                            // A spacer the size of a key stands in for cancel, so 0 stays under 8
                            // and delete stays under 9.
                            Spacer(Modifier.size(key))
                        }
                        PadKey(key, "0", enabled = enabled) { press('0') }
                        PadKey(
                            key,
                            s.lockDeleteDigit,
                            icon = TmIcons.backspace,
                            enabled = enabled,
                        ) { erase() }
                    }
                }
            }
        }
        // The forgot hint is plain text with no click action.
        val forgot: @Composable () -> Unit = {
            if (showForgot) {
                Text(
                    s.lockForgot,
                    color = Tone.muted,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 24.dp),
                )
            }
        }
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            /**
             * Short and wide (a half-screen window, a landscape phone): the header goes beside the
             * keys instead of above them.
             */
            val scrolls = maxHeight < 560.dp && maxWidth > maxHeight
            val inset = if (tv) 32.dp else 24.dp

            if (scrolls) {
                Row(
                    Modifier
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(48.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The header and forgot hint share one column on the left, capped at 360 dp,
                    // with the keys to its right.
                    Column(
                        Modifier.widthIn(max = 360.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        header()
                        forgot()
                    }
                    keys()
                }
            } else {
                // Capped at 420 dp wide and scrollable, so on a short screen the keys below the
                // header can still be reached.
                Column(
                    Modifier
                        .widthIn(max = 420.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp, vertical = inset),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    header()
                    keys()
                    forgot()
                }
            }
        }
    }
}

@Composable
private fun Dots(filled: Int) {
    // Filled and hollow dots, plus a spoken count.
    Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        modifier = Modifier.semantics { contentDescription = "$filled / 4" },
    ) {
        // Dots before the filled count are solid and the rest are outlined. With filled = 2, dots
        // 0 and 1 are solid, 2 and 3 are hollow, and the spoken count reads "2 / 4".
        repeat(4) { i ->
            val on = i < filled
            Box(
                Modifier
                    .size(16.dp)
                    .then(if (on) Modifier.background(Tone.accent, CircleShape) else Modifier.border(2.dp, Tone.muted, CircleShape)),
            )
        }
    }
}

@Composable
private fun PadKey(
    size: Dp,
    label: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    small: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val tv = deviceForm() == DeviceForm.Tv
    val src = remember { MutableInteractionSource() }
    /** The ring follows keyboard and remote focus, not a touch. */
    val focused by src.collectIsFocusVisibleAsState()
    val shape = if (tv) RoundedCornerShape(Corner.large) else CircleShape
    // On a TV the focused key gets the focus fill, so its label switches to the matching ink;
    // focus takes priority over the disabled grey.
    val ink = when {
        focused && tv -> Tone.onFocusFill
        !enabled -> Tone.muted
        else -> Tone.text
    }
    /** An icon-only key also gets a tooltip showing its name. */
    if (icon != null) {
        // The caller's modifier, such as a focus requester, goes on the tooltip wrapper, and the
        // body gets a plain Modifier so it is applied only once.
        IconTip(label, modifier) {
            PadKeyBody(size, label, Modifier, icon, small, enabled, tv, src, focused, shape, ink, onClick)
        }
    } else {
        PadKeyBody(size, label, modifier, icon, small, enabled, tv, src, focused, shape, ink, onClick)
    }
}

@Composable
private fun PadKeyBody(
    size: Dp,
    label: String,
    modifier: Modifier,
    icon: ImageVector?,
    small: Boolean,
    enabled: Boolean,
    tv: Boolean,
    interactions: MutableInteractionSource,
    focused: Boolean,
    shape: Shape,
    ink: Color,
    onClick: () -> Unit,
) {
    // The key gets a fixed size with the same height as a minimum. Its own background and focus
    // ring show focus, and no ripple is drawn on press.
    Box(
        modifier = modifier
            .size(size)
            .heightIn(min = size)
            .background(if (focused && tv) Tone.focusFill else Tone.surface, shape)
            .focusRing(focused, shape)
            /** Always clickable so the key keeps its button role; a disabled key ignores the press. */
            .clickable(
                interactionSource = interactions, indication = null,
                role = Role.Button,
            ) {
                if (enabled) onClick()
            },
        contentAlignment = Alignment.Center,
    ) {
        // An icon takes priority, then the small auto-sizing label used by cancel, and otherwise a
        // single large digit.
        when {
            icon != null -> Icon(icon, label, Modifier.size(26.dp), tint = ink)
            /** Long labels shrink down to 9sp rather than overflowing the key. */
            small -> Text(
                label, Modifier.padding(horizontal = 6.dp), color = ink,
                style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.Center,
                overflow = TextOverflow.Clip, maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 9.sp, maxFontSize = MaterialTheme.typography.labelLarge.fontSize,
                ),
            )
            else -> Text(
                label, color = ink, style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center, maxLines = 1,
            )
        }
    }
}

/**
 * The digit a physical key stands for; top-row and numpad digits both count.
 */
fun digitOf(key: Key): Char? = when (key) {
    // Any key that is not a digit returns null, and the key handler then lets it pass.
    Key.Zero, Key.NumPad0 -> '0'
    Key.One, Key.NumPad1 -> '1'
    Key.Two, Key.NumPad2 -> '2'
    Key.Three, Key.NumPad3 -> '3'
    Key.Four, Key.NumPad4 -> '4'
    Key.Five, Key.NumPad5 -> '5'
    Key.Six, Key.NumPad6 -> '6'
    Key.Seven, Key.NumPad7 -> '7'
    Key.Eight, Key.NumPad8 -> '8'
    Key.Nine, Key.NumPad9 -> '9'
    else -> null
}

private fun waitWords(ms: Long): String {
    // Rounds up to whole seconds with a floor of one. For example, 1 ms gives 1 and 0 ms gives 0
    // before the floor lifts it to 1. Waits of 60 s or more are shown in minutes, also rounded up,
    // so 61 000 ms gives s = 61 and (61 + 59) / 60 = 2 minutes.
    val s = ((ms + 999) / 1000).coerceAtLeast(1)
    return if (s < 60) L.lockWaitSeconds(s) else L.lockWaitMinutes((s + 59) / 60)
}
