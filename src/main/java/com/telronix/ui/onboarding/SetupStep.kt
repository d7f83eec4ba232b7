package com.telronix.ui.onboarding

/** One question of the first-run setup. */
enum class SetupStep {
    Posters, Storage, Performance, MobileData, CrashReports, Device;

    /** This step's options, the recommended one first. */
    val choices: List<SetupChoice> get() = SetupChoice.entries.filter { it.step == this }
}
