/*
 * Registers a row's focus requester in a shared map keyed by row id while the effect is active,
 * and removes it when the effect is disposed.
 */
package com.telronix.ui.browse

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.focus.FocusRequester
import com.telronix.data.ChatPicking

internal class RowFocusEffect(
    private val rowFocus: HashMap<Long, FocusRequester>,
    private val row: ChatPicking.Row,
    private val requester: FocusRequester,
) : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // A later effect for the same row id overwrites this entry.
        rowFocus[row.id] = requester
        // only drop the entry if a newer requester has not taken it over
        return scope.onDispose {
            if (rowFocus[row.id] === requester) rowFocus.remove(row.id)
        }
    }
}
