/*
 * Shows the crash-reporting setup question: a switch row and a button that either opens the
 * privacy page in a browser or shows a QR code for it. The on/off value is owned by the caller, so
 * CrashReportsQuestion only reads on and reports taps through onToggle. Its one local state is
 * whether the QR is shown. PrivacyQr renders the QR bitmap on a background dispatcher and lays it
 * out beside a shortened form of the address.
 */
package com.telronix.ui.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.telronix.data.DeviceForm
import com.telronix.ui.auth.QrCode
import com.telronix.ui.components.deviceForm
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pixel size passed to QrCode.render; the bitmap is then scaled down to fit QR_SIZE minus 8 dp of
 * padding on each side.
 */
private const val QR_PIXELS = 360

/** Side of the privacy-page QR. */
private val QR_SIZE = 120.dp

/**
 * Crash reporting as one of the setup questions: the toggle switches it,
 * and the link opens the privacy page so anyone weighing this can see
 * where crashes get sent.
 */
@Composable
fun CrashReportsQuestion(
    on: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val s = LocalStrings.current
    val uri = LocalUriHandler.current
    // On TV the link shows a scannable QR instead of launching a browser.
    val tv = deviceForm() == DeviceForm.Tv
    // Held in remember, so it survives recomposition but goes back to false when the question
    // leaves composition.
    var qr by remember { mutableStateOf(false) }
    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Desktop gets its own detail text; every other form uses setupCrashHolds.
        OptionRow(
            title = s.settingsCrashReports,
            detail = if (deviceForm() == DeviceForm.Desktop) s.setupCrashHoldsDesktop else s.setupCrashHolds,
            selected = on,
            modifier = Modifier.arrowsMoveFocus(),
            role = Role.Switch,
            onClick = onToggle,
        )
        // A press while the QR is visible hides it, so the same button also closes the QR.
        // Otherwise TV goes straight to the QR, and other forms show it only if openUri throws.
        SetupButton(
            label = s.setupCrashPrivacy,
            modifier = Modifier.arrowsMoveFocus(),
            onClick = {
                qr =
                    if (qr) {
                        false
                    } else if (tv) {
                        true
                    } else {
                        // Without a browser the page is still shown, as a QR.
                        runCatching { uri.openUri("https://player-app.example/privacy/") }.isFailure
                    }
            },
        )
        if (qr) {
            PrivacyQr()
        }
    }
}

/** The privacy page as a QR code next to its address. */
@Composable
private fun PrivacyQr() {
    val s = LocalStrings.current
    // produceState starts at null and runs the render once per entry into composition. The
    // coroutine is cancelled if PrivacyQr leaves composition first.
    val bitmap by produceState<ImageBitmap?>(null) {
        value = withContext(Dispatchers.Default) { QrCode.render("https://player-app.example/privacy/", QR_PIXELS) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // The box has a fixed size and draws before the bitmap exists, so the layout does not
        // shift when the render finishes.
        Box(Modifier.size(QR_SIZE).clip(RoundedCornerShape(Corner.medium)).background(Color.White), contentAlignment = Alignment.Center) {
            bitmap?.let { Image(it, s.updateQrFor(s.settingsQrPrivacyPage), Modifier.fillMaxSize().padding(8.dp)) }
        }
        // weight(1f) gives the text whatever width is left after the fixed 120 dp box and the 16
        // dp gap.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(s.updateOpenOnPhone(s.settingsQrPrivacyPage), color = Tone.text, style = MaterialTheme.typography.bodyMedium)
            // Stripping the scheme and the trailing slash shows the address as
            // player-app.example/privacy.
            Text("https://player-app.example/privacy/".removePrefix("https://").removeSuffix("/"), color = Tone.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}
