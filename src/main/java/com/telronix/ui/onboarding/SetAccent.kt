/*
 * Passes the picked accent straight to the settings store's setter.
 */
package com.telronix.ui.onboarding

import com.telronix.data.Accent
import com.telronix.data.SettingsStore

/**
 * Returns whatever the store's setter returns.
 */
suspend fun setAccent(settings: SettingsStore, accent: Accent) =
    settings.setAccent(accent)
