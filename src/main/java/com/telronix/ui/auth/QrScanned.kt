package com.telronix.ui.auth

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telronix.data.AuthState
import com.telronix.data.QrClock
import com.telronix.data.QrPhase
import com.telronix.ui.components.isTouch
import com.telronix.ui.i18n.localStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState

/** Requests focus, ignoring any failure. */
private fun FocusRequester.requestFocusQuietly() {
    // requestFocus can throw when the requester is not attached yet; that failure is dropped.
    runCatching { requestFocus() }
}

/**
 * Keeps a held scan on screen for a moment, then marks hold [id] as ended.
 * Does nothing when no scan is held.
 */
private suspend fun ScanMemo.holdScanThenEnd(id: Int, ended: MutableState<Int>) {
    if (held == null) return
    // The held scan stays visible for 1.4 seconds before this hold's id is written.
    delay(SCANNED_HOLD_MS)
    ended.value = id
}

/**
 * The spinner runs this long whatever onRefresh leads to. It is not tied to a new code arriving.
 */
private const val REFRESH_SPIN_MS = 4000L

const val SCANNED_HOLD_MS = 1400L

/**
 * Shared by the veil fades and the check's scale-in, so they finish together.
 */
private const val VEIL_MS = 220

private val SCANNED_GREEN = Color(0xFF1E9E5A)

/**
 * What [rememberScanHold] carries across recompositions: the last QR
 * link on screen and the hold that keeps it visible for
 * [SCANNED_HOLD_MS] once the scan has completed.
 */
private class ScanMemo {
    var lastLink: String? = null

    var held: AuthState.Qr? = null

    var holdId = 0
}

@Composable
fun rememberScanHold(auth: AuthState): AuthState {
    // ScanMemo is plain, not snapshot state, so writing it during composition triggers no
    // recomposition. Only endedForHold does that, when the timer below runs out.
    val memo = remember { ScanMemo() }
    var endedForHold by remember { mutableStateOf(0) }
    // Ready and Password both count as a completed scan.
    val scanned =
        auth is AuthState.Ready || auth is AuthState.Password
    when {
        auth is AuthState.Qr -> {
            // Remember the link on screen so it can be held as
            // "scanned" once the login goes through.
            memo.lastLink = auth.link
            memo.held = null
        }
        // Clearing lastLink here makes a hold start only once. Later recompositions in Ready or
        // Password match no branch, so held and holdId stay as they are.
        scanned && memo.lastLink != null -> {
            memo.held = AuthState.Qr(memo.lastLink!!, true)
            memo.holdId++
            memo.lastLink = null
        }
        !scanned -> {
            // Any other state drops both the remembered link and
            // a pending hold.
            memo.lastLink = null
            memo.held = null
        }
    }
    val holdId = memo.holdId
    val held = memo.held
    // Example: Qr("a") then Ready makes holdId 1 while endedForHold is still 0, so Qr("a", true)
    // is returned until the effect below sets endedForHold to 1 after 1400ms.
    val showHeld = held != null && endedForHold != holdId
    // The effect also runs for the initial holdId 0. It only writes endedForHold, and with held
    // null that changes nothing.
    LaunchedEffect(holdId) {
        delay(SCANNED_HOLD_MS)
        // Keyed by hold generation: a newer hold restarts the timer.
        endedForHold = holdId
    }
    return if (showHeld) held!! else auth
}

@Composable
fun QrScannedVeil(
    scanned: Boolean,
    modifier: Modifier = Modifier,
) {
    val s = localStrings.current
    AnimatedVisibility(
        visible = scanned,
        // The caller's modifier is passed through so the veil is
        // laid out within the caller's bounds.
        modifier = modifier,
        enter = fadeIn(tween(VEIL_MS)),
        exit = fadeOut(tween(VEIL_MS)),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White.copy(alpha = 0.88f))
                .semantics { liveRegion = LiveRegionMode.Polite },
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The check scales in from 0.6 while the veil fades in.
                Box(
                    modifier = Modifier
                        .animateEnterExit(
                            enter = scaleIn(
                                tween(VEIL_MS),
                                initialScale = 0.6f,
                            ),
                        )
                        .size(56.dp)
                        .background(SCANNED_GREEN, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        TmIcons.check,
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        tint = Color.White,
                    )
                }
                Text(
                    s.loginQrScanned,
                    style = MaterialTheme.typography.titleLarge,
                    color = Color(0xFF111111),
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

// --- link lifetime ------------------------------------------------

internal const val QR_STALE_MS = 45000L

/**
 * Matches the 500ms tween in QrLifeCue, so each tick's animation ends as the next tick lands.
 */
private const val QR_TICK_MS = 500L

private class QrArrivals {
    var lastAt: Long? = null

    var gap: Long? = null
}

@Composable
fun rememberQrExpired(link: String): Boolean =
    rememberQrClock(link).phase == QrPhase.Expired

@Composable
fun rememberQrClock(link: String): QrLife {
    // The time between two link arrivals feeds the lifetime estimate.
    val memo = remember { QrArrivals() }
    // Keyed on link: a new link string records its arrival once, and later recompositions with the
    // same link reuse it. Example: links arriving at 0 and 30000ms give a gap of 30000. The first
    // link leaves gap null.
    val arrivedAt = remember(link) {
        val now = System.currentTimeMillis()
        memo.lastAt?.let { memo.gap = now - it }
        memo.lastAt = now
        now
    }
    val lifetime = QrClock.lifetime(memo.gap)
    // Despite the name, this holds the link's age in ms, reset to 0 for each new link.
    var now by remember(link) { mutableStateOf(0L) }
    LaunchedEffect(link) {
        // Ticks stop once the age reaches QR_STALE_MS, so it then stays at 45000ms or a little
        // over and is no longer updated.
        while (now < QR_STALE_MS) {
            // The delay comes first, so the age stays 0 for the first 500ms.
            delay(QR_TICK_MS)
            now = System.currentTimeMillis() - arrivedAt
        }
    }
    // Phase and remaining fraction both derive from the same age.
    return QrLife(
        phase = QrClock.phase(now, lifetime),
        remaining = QrClock.remaining(now, lifetime),
    )
}

/** Phase and remaining fraction of a QR link's life. */
data class QrLife(
    val phase: QrPhase,
    val remaining: Float,
)

/**
 * A thin bar showing how much life the QR link has left, with a text
 * label once it is about to expire or is being renewed. No numeric
 * countdown is shown.
 */
@Composable
fun QrLifeCue(life: QrLife, modifier: Modifier = Modifier) {
    val s = localStrings.current
    // One continuous linear 500ms tween per tick, so the bar empties
    // smoothly instead of jumping.
    val animated by animateFloatAsState(
        targetValue = life.remaining,
        animationSpec = tween(QR_TICK_MS.toInt(), easing = LinearEasing),
        label = "qrLife",
    )
    val ending = life.phase == QrPhase.ExpiringSoon ||
        life.phase == QrPhase.Renewing
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(CircleShape)
                .background(Tone.outline),
        ) {
            // While Renewing the bar is drawn full instead of following the animated fraction.
            Box(
                modifier = Modifier
                    .fillMaxWidth(
                        if (life.phase == QrPhase.Renewing) 1f else animated,
                    )
                    .height(4.dp)
                    .clip(CircleShape)
                    // Muted once the link is ending; the label below
                    // says it in words too.
                    .background(
                        if (ending) Tone.muted else Tone.accent,
                    ),
            )
        }
        Text(
            when (life.phase) {
                QrPhase.ExpiringSoon -> s.loginQrExpiresSoon
                QrPhase.Renewing, QrPhase.Expired -> s.loginQrRenewing
                // Fresh shows no label, but the Text stays in the layout.
                QrPhase.Fresh -> ""
            },
            style = MaterialTheme.typography.bodySmall,
            color = Tone.muted,
            maxLines = 1,
            // Live region: the renewal status is announced the moment
            // the text appears, not just seen.
            modifier = Modifier.semantics {
                liveRegion = LiveRegionMode.Polite
            },
        )
    }
}

/**
 * Covers an expired code with a message and a refresh button.
 */
@Composable
fun QrExpiredVeil(
    expired: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val s = localStrings.current
    AnimatedVisibility(
        visible = expired,
        // Pass-through as in QrScannedVeil.
        modifier = modifier,
        enter = fadeIn(tween(VEIL_MS)),
        exit = fadeOut(tween(VEIL_MS)),
    ) {
        // On non-touch devices the button takes focus when the
        // code expires.
        val focusRequester = remember { FocusRequester() }
        // The FocusRequester and the effect below sit inside the AnimatedVisibility content, so
        // both are created anew each time the veil appears.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White.copy(alpha = 0.9f))
                .semantics { liveRegion = LiveRegionMode.Polite },
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    s.loginQrExpired,
                    style = MaterialTheme.typography.titleMedium,
                    color = Color(0xFF111111),
                    fontWeight = FontWeight.SemiBold,
                )
                QrRefreshButton(
                    onRefresh = onRefresh,
                    modifier = Modifier.focusRequester(focusRequester),
                    onWhite = true,
                )
            }
        }
        if (!isTouch()) {
            // Once per veil appearance, only where focus is driven
            // by a remote or keyboard.
            LaunchedEffect(Unit) {
                // LaunchedEffect runs after the composition is applied, so the requester is
                // already attached to the button when focus is requested.
                focusRequester.requestFocus()
            }
        }
    }
}

// The refresh control. A press asks for a new code and shows a spinner
// for REFRESH_SPIN_MS, during which further presses are ignored.
@Composable
fun QrRefreshButton(
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    onWhite: Boolean = false,
) {
    val s = localStrings.current
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusVisibleAsState()
    // busy latches on activation and releases after REFRESH_SPIN_MS.
    var busy by remember { mutableStateOf(false) }
    // Keyed on busy: setting it true restarts this effect and starts the 4000ms wait. If the
    // button leaves composition, both the wait and busy are dropped.
    LaunchedEffect(busy) {
        if (busy) {
            delay(REFRESH_SPIN_MS)
            busy = false
        }
    }
    // Focus colours take precedence over onWhite, so a focused button looks the same on either
    // background.
    val fill = if (focused) Tone.focusFill else {
        if (onWhite) Color(0xFF111111) else Tone.surfaceHigh
    }
    val content = if (focused) Tone.onFocusFill else {
        if (onWhite) Color.White else Tone.text
    }
    Row(
        modifier = modifier
            .height(44.dp)
            .clip(CircleShape)
            .background(fill)
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                role = Role.Button,
            ) {
                // Clicks still arrive while busy but are ignored, so onRefresh runs at most once
                // per REFRESH_SPIN_MS window.
                if (!busy) {
                    busy = true
                    onRefresh()
                }
            }
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (busy) {
            // The spinner shows that the refresh is in progress.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = content,
            )
        } else {
            // The icons carry no description; the label beside them names the button.
            Icon(
                TmIcons.refresh,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = content,
            )
        }
        Text(
            s.loginQrRefresh,
            style = MaterialTheme.typography.labelLarge,
            color = content,
            maxLines = 1,
        )
    }
}
