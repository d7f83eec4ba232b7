package com.telronix.ui.onboarding

import com.telronix.data.SettingsStore
import com.telronix.data.UiScale

/** Stores the picked display-size preference in [SettingsStore]. */
suspend fun setUiScale(settings: SettingsStore, scale: UiScale) =
    settings.setUiScale(scale)
