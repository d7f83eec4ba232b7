/*
 * Runs first-run onboarding as two phases: an appearance step, then paged setup screens when the
 * step list yields any pages. The steps pass through Setup.withCrashReports together with
 * crash-reporting availability, then through Setup.pages, and a SetupState is built from the
 * result. Also offers the controls tour alone, paged for the current device form.
 */
package com.telronix.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.telronix.data.DeviceFit
import com.telronix.data.Recommendation
import com.telronix.data.SettingsStore
import com.telronix.ui.components.deviceForm

/**
 * First run: the appearance step, then the remaining setup pages if there are any.
 */
@Composable
fun SetupAndTour(
    settings: SettingsStore,
    steps: List<SetupStep>,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    fit: DeviceFit = DeviceFit.fine,
    recommendations: List<Recommendation> = emptyList(),
    crashReporting: CrashReporting = CrashReporting.unavailable,
) {
    val available = crashReporting.available
    // Each remembered value is keyed on the one before it, so pages and state are rebuilt only
    // when steps or availability change.
    val asked = remember(steps, available) { Setup.withCrashReports(steps, crashReporting.available) }
    val pages = remember(asked) { Setup.pages(asked) }
    // Null when there are no pages, which makes the appearance step finish onboarding directly.
    val setup = remember(pages) { pages.takeIf { it.isNotEmpty() }?.let { SetupState.paged(it) } }
    // Unkeyed, so the phase survives a rebuild of the pages.
    var phase by remember { mutableStateOf(SetupPhase.Appearance) }
    // The appearance step is one group; the setup pages, when present, form the second.
    val groups = if (setup != null) listOf(1, pages.size) else listOf(1)
    // Both checks are needed: if the pages become empty while in Preferences, the appearance step
    // shows again instead.
    if (phase == SetupPhase.Preferences && setup != null) {
        SetupScreen(
            settings,
            setup,
            onDone,
            modifier,
            fit,
            recommendations,
            before = 1,
            groups = groups,
            onSkipAll = onDone,
            onBackFromFirst = { phase = SetupPhase.Appearance },
            crashReporting = crashReporting,
        )
    } else {
        // With three pages, groups is [1, 3] and moreAfter is true; with none, groups is [1].
        AppearanceStep(
            settings = settings,
            onNext = {
                if (setup != null) phase = SetupPhase.Preferences else onDone()
            },
            onSkipAll = onDone,
            modifier = modifier,
            groups = groups,
            moreAfter = setup != null,
        )
    }
}

/**
 * Just the controls tour, without the setup steps.
 */
@Composable
fun TourOnly(
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val form = deviceForm()
    // Tour pages are rebuilt only when the device form changes.
    val tour = remember(form) { TourProgress(Tour.pages(form)) }
    TourScreen(tour, onDone, modifier)
}
