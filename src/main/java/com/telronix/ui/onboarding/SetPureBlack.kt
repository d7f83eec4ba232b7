package com.telronix.ui.onboarding

import androidx.compose.runtime.State
import com.telronix.data.SettingsStore

/** Stores the opposite of the current pure-black setting. */
suspend fun setPureBlack(settings: SettingsStore, pureBlack: State<Boolean>) =
    settings.setPureBlack(!pureBlack.value)
