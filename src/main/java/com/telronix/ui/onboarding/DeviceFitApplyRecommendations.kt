/*
 * Passes the given device-fit recommendations to the settings store in one call; being a suspend
 * function, it must run inside a coroutine.
 */
package com.telronix.ui.onboarding

import com.telronix.data.Recommendation
import com.telronix.data.SettingsStore

suspend fun applyDeviceFitRecommendations(
    settings: SettingsStore,
    recommendations: List<Recommendation>,
) {
    // A failed write is ignored.
    runCatching { settings.applyRecommendations(recommendations) }
}
