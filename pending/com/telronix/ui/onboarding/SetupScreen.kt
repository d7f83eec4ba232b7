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
    /** 🇬🇧 Used for the headline of the Device step. */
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
    /** 🇬🇧 Skip action, also used by Back when there is no previous step. Default: [onDone]. */
    onSkipAll: () -> Unit = onDone,
    /** 🇬🇧 Back from the first step; `null` falls back to [onSkipAll]. */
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
    // 🇬🇧 Without online metadata settings, posters stay enabled.
    val posterChoice = online?.settings?.collectAsState()
    val posters = posterChoice?.value?.enabled ?: true
    val values = SetupValues(
        posterOffers = posters,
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
    // 🇬🇧 Picks made on the current page; reset whenever the page changes.
    val picks = remember(index) { mutableStateOf<Map<SetupStep, SetupChoice>>(emptyMap()) }
    val selected = selectedOn(values, picks, step)
    val primaryFocus = remember { FocusRequester() }
    // 🇬🇧 Step index whose focus has been confirmed; ends the retry loop below.
    val focusedOn = remember { mutableStateOf<Int?>(null) }

    // 🇬🇧 Back goes to the previous step; from the first step it uses
    //   [onBackFromFirst], or the skip action when there is none.
    val back = if (!state.isFirst) remember(state) { { state.back() } } else onBackFromFirst
    BackHandler(onBack = remember(back, onSkipAll) { { if (back != null) back() else onSkipAll() } })

    val copy = if (switches) {
        SetupCopy(strings.setupDataTitle, strings.setupDataBody)
    } else if (step == SetupStep.Device) {
        // The Device step keeps its usual copy but swaps in the fit headline.
        strings.setupCopy(step).copy(strings.fitHeadline(fit))
    } else {
        strings.setupCopy(step)
    }
    // 🇬🇧 The last page only finishes when no further part of the flow follows.
    val last = state.isLast && !moreAfter
    StepFrame(
        groupName = strings.setupGroupPreferences,
        position = FlowPosition(index = before + state.index, groups = groups),
        continueLabel = if (last) strings.setupDone else strings.setupNext,
        onContinue = remember(page, picks, values, scope, settings, online, recommendations, crashReporting, state, onDone) {
            { next(page, values, scope, state, onDone, picks, settings, online, recommendations, crashReporting) }
        },
        onBack = back,
        onSkip = if (last) null else onSkipAll,
        modifier = modifier,
        initialFocus = primaryFocus,
        onFocusExpanded = remember(state) {
            { focusedOn.value = state.index }
        },
    ) { compact ->
        SetupStepContent(
            copy = copy,
            strings = strings,
            switches = switches,
            step = step,
            selected = selected,
            picks = picks,
            remote = remote,
            page = page,
            values = values,
            primaryFocus = primaryFocus,
            recommendations = recommendations,
            compact = compact,
        )
    }

    // 🇬🇧 On remote-driven forms, keep requesting focus for the primary control
    //   frame by frame until the step's focus is confirmed.
    if (remote) {
        val iterationIndex = state.index
        // Keyed on the step index so the retries restart for each step. The first try comes after
        // one frame, later ones after a frame plus FOCUS_RETRY_MS, so 40 tries take about 39 × 75
        // = 2925 ms plus frames at most.
        LaunchedEffect(iterationIndex) {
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

@Composable
private fun switchLabel(s: SetupStep, v: SetupValues, m: Messages): String = s.setupSwitchLabel(v, m)
