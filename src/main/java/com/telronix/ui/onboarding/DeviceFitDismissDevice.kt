package com.telronix.ui.onboarding

import com.telronix.data.SettingsStore

/**
 * Never throws, so a failed write leaves the card undismissed without notice.
 */
suspend fun dismissDeviceFitCard(settings: SettingsStore) {
    // A failed write is ignored, as in `applyDeviceFitRecommendations`.
    runCatching { settings.dismissDeviceCard() }
}
