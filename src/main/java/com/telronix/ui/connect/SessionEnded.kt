package com.telronix.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.telronix.data.AuthState
import com.telronix.data.SessionCheck
import com.telronix.data.SettingsStore
import com.telronix.data.Td
import com.telronix.platform.Logger
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.onboarding.Setup
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Handles a session that ended.
 *
 * A ready auth state records that this install is signed in. On the sign-in step, the session is cleared
 * when it is known to have ended: the cache is dropped through [forget] and the signed-in mark is removed,
 * while the viewer's history is kept. A mutex serialises the check and the clear, and the [cleared] flag
 * keeps an install that was not signed in from clearing again.
 */
private val forgetting = Mutex()

/**
 * Volatile because the flag is also reset outside the lock, when the auth state is ready.
 */
@Volatile
private var cleared = false

suspend fun handleSessionEnd(auth: AuthState, settings: SettingsStore, forget: suspend () -> Unit) {
    if (auth is AuthState.Ready) {
        // Signing back in lets a later end be cleared again.
        cleared = false
        // A failure to record the sign-in is ignored.
        runCatching { settings.markSignedIn() }
        return
    }
    val signedOut = Setup.isSignInStep(auth)
    // Past this point signedOut is always true, so the check receives true for it.
    if (!signedOut) return
    // The clearing runs to completion even when the caller is cancelled.
    withContext(NonCancellable) { forgetting.withLock {
        // A failing read counts as not signed in, so such an install is spared once a clear has
        // run.
        val owned = runCatching { settings.wasSignedIn() }.getOrDefault(false)
        // The end counts when the check reports it or it was already marked as ended.
        val surely = SessionCheck.endedElsewhere(signedOut, owned) || Td.sessionEnded.value
        // An install that was not signed in skips clearing once a clear has already run.
        val spared = !owned && cleared
        // An install that was signed in is never spared; it clears each time the end counts.
        if (!spared && surely) {
            Logger.i("SessionEnd", "the session ended elsewhere; clearing its cache, keeping the viewer's history")
            Td.markSessionEnded()
            // A failing clear is only logged; the signed-in mark is still removed and the flag
            // still set, so a later end is spared unless the install signs in again.
            runCatching { forget() }.onFailure { Logger.w("SessionEnd", "clearing the ended session failed", it) }
            runCatching { settings.forgetSignedIn() }
            cleared = true
        }
    } }
}

/**
 * Shows a short note while the session is marked as ended.
 */
@Composable
fun SessionEndedNote(modifier: Modifier = Modifier) {
    val ended by Td.sessionEnded.collectAsState()
    if (!ended) return
    val s = LocalStrings.current
    Row(
        modifier = modifier
            .widthIn(max = 560.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Tone.surfaceHigh)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description; the text beside it carries the message.
        Icon(TmIcons.signOut, contentDescription = null, modifier = Modifier.size(20.dp), tint = Tone.caution)
        Spacer(Modifier.width(10.dp))
        Text(s.errorsSignedOut, color = Tone.text, style = MaterialTheme.typography.bodyMedium)
    }
}
