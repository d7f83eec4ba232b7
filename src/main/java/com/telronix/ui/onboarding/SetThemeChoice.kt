package com.telronix.ui.onboarding

import com.telronix.data.SettingsStore
import com.telronix.data.ThemeChoice

/** Stores the picked colour scheme in [SettingsStore]. */
suspend fun setThemeChoice(settings: SettingsStore, choice: ThemeChoice) =
    settings.setThemeChoice(choice)
