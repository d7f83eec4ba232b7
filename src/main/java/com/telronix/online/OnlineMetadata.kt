package com.telronix.online

import com.telronix.data.SettingsStore
import com.telronix.platform.Background
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Whether online metadata is on, and the user's own key for the service, if any. */
data class MetaSettings(val enabled: Boolean, val ownKey: String? = null)

/** The client of the online metadata service: titles, pictures and facts for videos. */
class OnlineMetadata(private val store: SettingsStore, enabled: Boolean) {
    private val state = MutableStateFlow(MetaSettings(enabled))

    val settings: StateFlow<MetaSettings> = state.asStateFlow()

    /** Whether lookups run; a change is saved in the settings. */
    var enabled: Boolean
        get() = state.value.enabled
        set(on) {
            state.value = state.value.copy(enabled = on)
            Background.scope.launch { store.setMetadataOn(on) }
        }

    companion object {
        /** The program's client, once the shell has made it. */
        @Volatile
        var current: OnlineMetadata? = null
    }
}
