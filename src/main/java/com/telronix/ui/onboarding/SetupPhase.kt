package com.telronix.ui.onboarding

/**
 * Which half of the setup flow the welcome card is on.
 */
enum class SetupPhase { Appearance, Preferences }
