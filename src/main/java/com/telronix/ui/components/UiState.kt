package com.telronix.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

import com.telronix.i18n.L
import com.telronix.ui.icons.TmIcons

/**
 * A general type for the state of asynchronous work.
 * Usage:
 * ```
 * when (val state = myUiState) {
 *     is UiState.Loading -> ...
 *     is UiState.Error   -> ...
 *     is UiState.Empty   -> ...
 *     is UiState.Content -> ...
 * }
 * ```
 */
sealed interface UiState<out T> {
    /**
     * Loading. [label] is the text shown to the user (by default in the chosen language); [tip] is
     * an optional extra hint.
     */
    data class Loading(val label: String = L.commonLoading, val tip: String? = null) : UiState<Nothing>
    /**
     * Error, Loading and Empty are UiState<Nothing>, so with out variance one instance fits any
     * UiState<T>.
     */
    data class Error(val message: String) : UiState<Nothing>
    data class Empty(val message: String, val action: StateAction? = null, val icon: ImageVector? = null) : UiState<Nothing> {

        /** The empty state's picture, driven by its action; [icon], when set, overrides it. */
        val picture: ImageVector
            get() = icon ?: when (action) {
                // This when covers every StateAction, so a new action needs a picture here; a set
                // icon overrides all of them.
                null -> TmIcons.videoOff
                StateAction.KeepLooking -> TmIcons.search
                StateAction.SearchAllChats -> TmIcons.searchRemove
                StateAction.Refresh -> TmIcons.refresh
                StateAction.AddChats -> TmIcons.chatsMany
            }
    }
    data class Content<T>(val value: T) : UiState<T>
}
