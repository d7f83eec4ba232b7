package com.telronix.ui.onboarding

import com.telronix.data.Recommendation
import com.telronix.data.SettingsStore
import com.telronix.i18n.Strings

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
