package com.telronix.ui.onboarding

/**
 * Whether crash reporting can be offered, and where a change of the choice goes.
 *
 * @property available whether crash reporting is available.
 * @property onChange receives the new choice; ignores it by default.
 */
class CrashReporting(
    val available: Boolean,
    val onChange: (Boolean) -> Unit = {},
) {
    // This shared instance's default onChange discards every value, so toggling the choice has no
    // effect.
    companion object {
        /** Crash reporting not available; changes are ignored. */
        val unavailable = CrashReporting(available = false)
    }
}
