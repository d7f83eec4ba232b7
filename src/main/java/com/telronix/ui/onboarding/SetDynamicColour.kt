package com.telronix.ui.onboarding

import androidx.compose.runtime.State
import com.telronix.data.SettingsStore

/** Stores the opposite of the current wallpaper-palette setting. */
suspend fun setDynamicColour(settings: SettingsStore, wallpaper: State<Boolean>) =
    settings.setDynamicColour(!wallpaper.value)
