/*
 * Clears the cold-start snapshots from the settings store when invoked, and swallows any
 * exception.
 */
package com.telronix.ui.browse

import com.telronix.data.SettingsStore

private class ResetColdStartSnapshots(
    private val store: SettingsStore,
) {
    suspend operator fun invoke() {
        runCatching { store.clearColdStartSnapshots() }
    }
}
