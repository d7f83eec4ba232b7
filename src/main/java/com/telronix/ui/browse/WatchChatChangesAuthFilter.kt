package com.telronix.ui.browse

import com.telronix.data.AuthState

/** True while the auth state is anything other than [AuthState.Ready]. */
internal val watchChatChangesAuthFilter: suspend (AuthState) -> Boolean = { it !is AuthState.Ready }
