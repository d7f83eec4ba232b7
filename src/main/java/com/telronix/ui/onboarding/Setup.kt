package com.telronix.ui.onboarding

import com.telronix.data.AuthState
import com.telronix.data.DeviceForm
import com.telronix.data.Recommendation
import com.telronix.data.SettingsStore
import com.telronix.i18n.Strings

/**
 * First-launch configuration as a list of steps.
 *
 * Pure decisions only: which steps appear, how they are grouped into pages,
 * and when the setup should show.
 */
object Setup {
    /**
     * One row per page: every step that isn't a plain switch gets a page of
     * its own, while switch-only steps share a single final page as a list
     * when there are at least two of them.
     */
    fun pages(steps: List<SetupStep>): List<List<SetupStep>> {
        val switches = steps.filter { it in SWITCHES }
        // With fewer than two switches, every step, the lone switch included, keeps its own page
        // in input order.
        if (switches.size < 2) return steps.map { listOf(it) } // one switch alone gains nothing
        val rest = steps.filter { it !in SWITCHES }.map { listOf(it) }
        // The shared switch page always comes last. Example: [Posters, Storage, Performance,
        // MobileData] gives [[Posters], [Performance], [Storage, MobileData]].
        return rest + listOf(switches)
    }

    /**
     * Appends [SetupStep.CrashReports] when the running build offers it and
     * the list doesn't contain it yet.
     */
    fun withCrashReports(
        steps: List<SetupStep>,
        available: Boolean,
    ): List<SetupStep> {
        // Repeated calls never add a second CrashReports.
        if (!available || SetupStep.CrashReports in steps) return steps
        return steps + SetupStep.CrashReports
    }

    /** Which steps to show, given what the device reports. */
    fun steps(
        posters: Boolean,
        storage: Boolean = true,
        device: Boolean = false,
        devicePerformance: Boolean = device,
        phone: Boolean = false,
    ): List<SetupStep> =
        buildList {
            if (posters) add(SetupStep.Posters)
            when {
                // Device and Storage are mutually exclusive, and Device wins when both apply.
                device -> add(SetupStep.Device)
                storage -> add(SetupStep.Storage)
            }
            // The Performance step is skipped only when the Device step is
            // shown and already covers performance.
            if (!device || !devicePerformance) add(SetupStep.Performance)
            // Phones ask up front whether to sync over metered connections, so
            // the first download doesn't silently hit a mobile data plan.
            if (phone) add(SetupStep.MobileData)
        }

    /** UI-facing entry into [steps]: the device decides through [Recommendation]. */
    fun stepsFor(
        form: DeviceForm,
        posters: Boolean,
        recommendations: List<Recommendation>,
    ): List<SetupStep> =
        steps(
            posters = posters,
            device = recommendations.isNotEmpty(),
            // On a desktop the Device step never covers performance.
            devicePerformance =
                form != DeviceForm.Desktop &&
                    recommendations.any { it != Recommendation.LowStorageMode },
            phone = form == DeviceForm.Phone,
        )

    /**
     * None means drop the setup, while Wait means ask again after chats load or after
     * WAIT_FOR_CHATS_MS.
     */
    enum class Decision {
        None,
        Wait,
        Show,
    }

    /** Steps whose only control is a switch; [pages] groups them on one page. */
    val SWITCHES = setOf(SetupStep.Storage, SetupStep.MobileData, SetupStep.CrashReports)

    const val STORAGE_STEP = true

    /** How long to wait for the chat list before showing the setup anyway. */
    const val WAIT_FOR_CHATS_MS = 8_000L

    /**
     * Called when modal-eligible state turns true. Returns whether to show
     * now, wait, or not show at all.
     * @param waitedOut true once the fallback timer fired.
     */
    fun decide(
        pending: Boolean,
        chatsLoaded: Boolean,
        waitedOut: Boolean = false,
    ): Decision =
        when {
            // A non-pending setup is never shown, whatever the chat or timer state.
            !pending -> Decision.None
            // Once the fallback timer has fired, the setup shows even if chats never loaded.
            !chatsLoaded && !waitedOut -> Decision.Wait
            else -> Decision.Show
        }

    /**
     * App-wide predicate: true when the current auth state is a sign-in
     * surface. Connecting, Ready and Failed are not.
     */
    fun isSignInStep(auth: com.telronix.data.AuthState): Boolean =
        when (auth) {
            // This `when` has no else branch, so a new AuthState subtype stops compiling until it
            // is placed in one group here.
            com.telronix.data.AuthState.ChooseMethod,
            is com.telronix.data.AuthState.Qr,
            is com.telronix.data.AuthState.Phone,
            is com.telronix.data.AuthState.Code,
            is com.telronix.data.AuthState.Password,
            is com.telronix.data.AuthState.PasswordRecovery,
            is com.telronix.data.AuthState.EmailAddress,
            is com.telronix.data.AuthState.EmailCode,
            -> true
            com.telronix.data.AuthState.Connecting,
            com.telronix.data.AuthState.Ready,
            is com.telronix.data.AuthState.Failed,
            -> false
        }
}

/**
 * Apply a chosen option to the settings store.
 *
 * [posters] is a callback into the image layer rather than a settings preference; when it
 * is null the poster step is skipped.
 */
suspend fun SetupChoice.applyTo(
    settings: SettingsStore,
    posters: ((Boolean) -> Unit)?,
    recommendations: List<Recommendation> = emptyList(),
    crashReports: ((Boolean) -> Unit)? = null,
) {
    when (this) {
        // Posters go through the callback, not the settings store.
        SetupChoice.PostersOn -> posters?.invoke(true)
        SetupChoice.PostersOff -> posters?.invoke(false)

        // Storage: low-storage mode off or on.
        SetupChoice.KeepWhilePlaying -> settings.setLowStorageMode(false)
        SetupChoice.LowStorage -> settings.setLowStorageMode(true)

        // Performance: how much the app asks of a weaker device.
        SetupChoice.FullQuality -> {
            // FullQuality and Lighter set the same three settings to opposite values, so choosing
            // one fully replaces the other.
            settings.setLighterPictures(false)
            settings.setReduceMotion(false)
            settings.setTrickplay(true)
        }
        SetupChoice.Lighter -> {
            settings.setLighterPictures(true)
            settings.setReduceMotion(true)
            settings.setTrickplay(false)
        }

        // Cellular: saving data sets one limit; no limits also lifts the Wi-Fi-only
        // download guard.
        SetupChoice.SaveData -> {
            // SaveData leaves the Wi-Fi-only download setting as it was; only NoLimits changes it.
            settings.setSaveMobileData(true)
        }
        SetupChoice.NoLimits -> {
            settings.setSaveMobileData(false)
            settings.setWifiOnlyDownloads(false)
        }
        // Device: apply the given recommendations.
        SetupChoice.ApplyRecommended -> settings.applyRecommendations(recommendations)
        // Writes nothing, and any recommendations passed in are ignored.
        SetupChoice.NotNow -> Unit

        // Crash reports: consent, stored and then passed to the callback so the choice
        // takes effect now.
        SetupChoice.CrashReportsOn -> {
            // The consent is stored before the callback runs, so it is kept even if the callback
            // throws. With no callback it only takes effect through the store.
            settings.setCrashReports(true)
            crashReports?.invoke(true)
        }
        SetupChoice.CrashReportsOff -> {
            settings.setCrashReports(false)
            crashReports?.invoke(false)
        }
    }
}

/** The [SetupCopy] for a wizard step, looked up from [Strings]. */
fun Strings.setupCopy(step: SetupStep): SetupCopy = when (step) {
    // This when is an expression, so a new SetupStep will not compile until it is mapped here.
    SetupStep.Posters -> SetupCopy(setupPostersTitle, setupPostersBody)
    SetupStep.Storage -> SetupCopy(setupStorageTitle, setupStorageBody)
    SetupStep.Performance -> SetupCopy(setupPerformanceTitle, setupPerformanceBody)
    SetupStep.MobileData -> SetupCopy(setupMobileTitle, setupMobileBody)
    SetupStep.CrashReports -> SetupCopy(setupCrashTitle, setupCrashBody)
    SetupStep.Device -> SetupCopy(deviceShortMemory, deviceQuestion)
}

/** The [ChoiceCopy] for a wizard option, looked up from [Strings]. */
fun Strings.choiceCopy(choice: SetupChoice): ChoiceCopy = when (choice) {
    SetupChoice.PostersOn -> ChoiceCopy(setupPostersOn, setupPostersOnDetail)
    SetupChoice.PostersOff -> ChoiceCopy(setupPostersOff, setupPostersOffDetail)
    SetupChoice.KeepWhilePlaying -> ChoiceCopy(setupStorageNormal, setupStorageNormalDetail)
    SetupChoice.LowStorage -> ChoiceCopy(setupStorageLow, setupStorageLowDetail)
    SetupChoice.FullQuality -> ChoiceCopy(setupPerformanceFull, setupPerformanceFullDetail)
    SetupChoice.Lighter -> ChoiceCopy(setupPerformanceLighter, setupPerformanceLighterDetail)
    SetupChoice.SaveData -> ChoiceCopy(setupMobileSave, setupMobileSaveDetail)
    SetupChoice.NoLimits -> ChoiceCopy(setupMobileNoLimits, setupMobileNoLimitsDetail)
    // The detail repeats the Device step body.
    SetupChoice.ApplyRecommended -> ChoiceCopy(deviceApply, deviceQuestion)
    SetupChoice.NotNow -> ChoiceCopy(deviceNotNow, settingsSavesAsYouGo)
    // Both crash choices share one title and differ only in their detail text.
    SetupChoice.CrashReportsOn -> ChoiceCopy(settingsCrashReports, setupCrashHolds)
    SetupChoice.CrashReportsOff -> ChoiceCopy(settingsCrashReports, settingsCrashReportsOff)
}
