package com.telronix.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

import com.telronix.i18n.L
import com.telronix.ui.icons.TmIcons

/**
 * 通用异步状态类型。
 * 使用方式：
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
     * 加载中。[label] 是呈现给用户的文案（默认跟随语言）；[tip] 是可选的附加提示。
     */
    data class Loading(val label: String = L.commonLoading, val tip: String? = null) : UiState<Nothing>
    /**
     * Error, Loading and Empty are UiState<Nothing>, so with out variance one instance fits any
     * UiState<T>.
     */
    data class Error(val message: String) : UiState<Nothing>
    data class Empty(val message: String, val action: StateAction? = null, val icon: ImageVector? = null) : UiState<Nothing> {

        /** 空状态的动作驱动插图；[icon] 为显式覆盖。 */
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
