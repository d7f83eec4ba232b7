package com.telronix.ui.auth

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telronix.data.AuthState
import com.telronix.data.QrPhase
import com.telronix.data.Td
import com.telronix.ui.components.BrandLockup
import com.telronix.ui.connect.ConnectingHelp
import com.telronix.ui.connect.SessionEndedNote
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.onboarding.QuietButton
import com.telronix.ui.onboarding.SetupButton
import com.telronix.ui.onboarding.StepHeading
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.launch

/** Sign-in: the choice of method, then the phone, code and password steps, or the QR code. */
@Composable
fun SignInScreen(state: AuthState, onOpenProxies: () -> Unit) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().background(Tone.background).verticalScroll(rememberScrollState()).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        BrandLockup()
        SessionEndedNote()
        Column(Modifier.widthIn(max = 520.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            when (state) {
                AuthState.ChooseMethod -> {
                    StepHeading(s.loginTitle, null)
                    SetupButton(s.loginWithPhone, primary = true) { Td.usePhone() }
                    SetupButton(s.loginWithQr) { scope.launch { Td.requestQr() } }
                }
                is AuthState.Phone -> PhoneStep(state)
                is AuthState.Code -> CodeStep(state)
                is AuthState.Password -> PasswordStep(state)
                is AuthState.Qr -> QrStep(state)
                is AuthState.Failed -> Text(state.message, color = Tone.danger)
                is AuthState.EmailAddress, is AuthState.EmailCode, is AuthState.PasswordRecovery ->
                    Text(s.loginEmailUnsupported, color = Tone.muted)
                AuthState.Connecting, AuthState.Ready -> Unit
            }
        }
        ConnectingHelp(onOpenProxies, sendLogs = {})
    }
}

@Composable
private fun PhoneStep(state: AuthState.Phone) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    val countries = rememberSignInCountries()
    val entry = rememberPhoneEntry(null, countries)
    val guessing = rememberCountryGuess(countries, wanted = true, localIso = ::platformRegion, onFound = entry::guess)
    val country = rememberEntryCountry(entry, countries)
    val pattern = rememberPhonePattern(entry.dial, entry.national)
    var picking by remember { mutableStateOf(false) }
    val nationalFocus = remember { FocusRequester() }
    StepHeading(s.loginPhoneTitle, null)
    GuessFade(guessing, 180.dp) {
        QuietButton(country?.let { "${it.flag} ${it.name}" } ?: s.loginChooseCountry) { picking = true }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The caret stays after the typed digits when the "+" is put back in front of them.
        var dial by remember { mutableStateOf(TextFieldValue()) }
        if (dial.text != "+" + entry.dial) dial = TextFieldValue("+" + entry.dial, TextRange(entry.dial.length + 1))
        OutlinedTextField(dial, {
            entry.typeDial(it.text, countries)
            dial = it
            // Digits past a known calling code belong to the number itself.
            if (entry.national.isNotEmpty()) nationalFocus.requestFocus()
        }, Modifier.width(96.dp), singleLine = true)
        // The caret stays at the end when digits arrive from the calling-code field.
        var national by remember { mutableStateOf(TextFieldValue()) }
        if (national.text != entry.national) national = TextFieldValue(entry.national, TextRange(entry.national.length))
        OutlinedTextField(
            national, {
                entry.typeNational(it.text, countries)
                national = if (it.text == entry.national) it else TextFieldValue(entry.national, TextRange(entry.national.length))
            }, Modifier.weight(1f).focusRequester(nationalFocus),
            singleLine = true, visualTransformation = PhoneGrouping(pattern),
        )
    }
    state.error?.let { Text(it, color = Tone.danger) }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        QuietButton(s.loginBack) { Td.chooseAgain() }
        SetupButton(s.loginNext, primary = true) {
            if (entry.ready(country)) scope.launch { Td.sendPhone(entry.full) }
        }
    }
    if (picking) {
        Dialog({ picking = false }, DialogProperties(usePlatformDefaultWidth = false)) {
            CountryPicker(countries, onPick = { entry.pick(it); picking = false }, onDismiss = { picking = false }, country)
        }
    }
}

@Composable
private fun CodeStep(state: AuthState.Code) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    val length = SignInWords.codeLength(state)
    val digits = SignInWords.isDigits(state.delivery)
    var code by remember(state.phoneNumber, state.delivery) { mutableStateOf("") }
    var sent by remember(state) { mutableStateOf<String?>(null) }
    val send = { if (code != sent) { sent = code; scope.launch { Td.sendCode(code); sent = null } }; Unit }
    StepHeading(s.loginCodeTitle, SignInWords.codeBlurb(state))
    OutlinedTextField(code, { typed ->
        code = if (digits) typed.filter(Char::isDigit).take(length) else typed
        if (digits && code.length == length) send()
    }, Modifier.fillMaxWidth(), singleLine = true)
    state.error?.let { Text(it, color = Tone.danger) }
    val left = rememberCountdown(state.timeoutSec, state.copy(error = null))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        QuietButton(if (left > 0) s.loginResendIn(SignInWords.clock(left)) else SignInWords.resendLabel(state.next)) {
            if (left == 0) scope.launch { Td.resendCode() }
        }
        SetupButton(s.loginNext, primary = true) { send() }
    }
}

@Composable
private fun PasswordStep(state: AuthState.Password) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    StepHeading(s.loginPasswordTitle, state.hint.takeIf { it.isNotEmpty() }?.let(s::loginPasswordHint))
    OutlinedTextField(
        password, { password = it }, Modifier.fillMaxWidth(), label = { Text(s.loginPassword) },
        singleLine = true, visualTransformation = PasswordVisualTransformation(),
    )
    state.error?.let { Text(it, color = Tone.danger) }
    SetupButton(s.loginNext, primary = true) { scope.launch { Td.sendPassword(password) } }
}

@Composable
private fun QrStep(state: AuthState.Qr) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    val refresh = { scope.launch { Td.requestQr() }; Unit }
    val life = rememberQrClock(state.link)
    val picture = remember(state.link) { QrCode.render(state.link, QR_PIXELS) }
    StepHeading(s.loginWithQr, s.loginQrBody)
    Box(Modifier.size(240.dp).clip(RoundedCornerShape(16.dp)).background(Color.White), Alignment.Center) {
        picture?.let { Image(it, s.loginWithQr, Modifier.fillMaxSize().padding(12.dp)) }
        QrExpiredVeil(life.phase == QrPhase.Expired, refresh)
        QrScannedVeil(state.scanned)
    }
    QrLifeCue(life, Modifier.width(240.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        QrRefreshButton(refresh)
        QuietButton(s.loginWithPhone) { Td.usePhone() }
    }
}

private const val QR_PIXELS = 480
