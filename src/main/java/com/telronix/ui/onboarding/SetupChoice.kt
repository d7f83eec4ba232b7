package com.telronix.ui.onboarding

/**
 * The options offered during setup, each belonging to one [SetupStep].
 */
enum class SetupChoice(val step: SetupStep) {
    /**
     * Each step other than CrashReports needs at least one choice, or reading recommended throws
     * on first().
     */
    PostersOn(SetupStep.Posters),
    PostersOff(SetupStep.Posters),
    KeepWhilePlaying(SetupStep.Storage),
    LowStorage(SetupStep.Storage),
    FullQuality(SetupStep.Performance),
    Lighter(SetupStep.Performance),
    SaveData(SetupStep.MobileData),
    NoLimits(SetupStep.MobileData),
    ApplyRecommended(SetupStep.Device),
    NotNow(SetupStep.Device),
    /**
     * Neither crash-report option is flagged recommended, whatever order step.choices gives.
     */
    CrashReportsOff(SetupStep.CrashReports),
    CrashReportsOn(SetupStep.CrashReports),
    ;

    /** The first option of its step; the crash-report step has no recommended option. */
    val recommended: Boolean get() = step != SetupStep.CrashReports && step.choices.first() == this

    /**
     * Whether this option carries a screenshot. Posters and image quality are
     * the two that do.
     */
    val screenshot: Boolean
        get() = step == SetupStep.Posters || step == SetupStep.Performance
}
