package com.telronix.ui.onboarding

/**
 * Which choice is highlighted for each setup step — and which one to apply.
 */
data class SetupValues(
    val posters: Boolean,
    val lowStorage: Boolean,
    val lighterPictures: Boolean = false,
    val saveData: Boolean = false,
    val crashReports: Boolean = false,
) {
    /** The choice that is on screen for [step]. */
    fun current(step: SetupStep): SetupChoice = when (step) {
        // The mobile data step always shows SaveData, whatever saveData holds; the choice actually
        // applied comes from chosen().
        SetupStep.MobileData -> SetupChoice.SaveData
        SetupStep.Device -> SetupChoice.ApplyRecommended
        SetupStep.Posters -> if (posters) SetupChoice.PostersOn else SetupChoice.PostersOff
        SetupStep.Storage -> if (lowStorage) SetupChoice.LowStorage else SetupChoice.KeepWhilePlaying
        SetupStep.Performance -> if (lighterPictures) SetupChoice.Lighter else SetupChoice.FullQuality
        SetupStep.CrashReports -> if (crashReports) SetupChoice.CrashReportsOn else SetupChoice.CrashReportsOff
    }

    /**
     * The choice [step] picks on the user's behalf. Null on the device step.
     */
    fun chosen(step: SetupStep): SetupChoice? = when (step) {
        // The device step has nothing of its own to apply, so callers get null and must skip it.
        SetupStep.Device -> null
        SetupStep.MobileData -> if (saveData) SetupChoice.SaveData else SetupChoice.NoLimits
        else -> current(step)
    }
}
