/*
 * Builds a no-argument callback that opens one folded band and points focus at the first row
 * folded into it.
 */
package com.telronix.ui.browse

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telronix.data.ChatPicking

/** opens a folded band and moves focus onto its first folded row */
internal class FoldToggle(
    private val rows: List<ChatPicking.Row>,
    private val item: ChatPicking.Item,
    private val state: State<AddChatsViewModel.State>,
    private val foldFocus: MutableState<Long?>,
    private val foldOpen: MutableState<Set<ChatPicking.Band>>,
) : () -> Unit {

    override fun invoke() {
        // The cast throws unless the item is a Folded entry, so attach this only to folded items.
        val band = (item as ChatPicking.Item.Folded).band
        val first = ChatPicking
            .foldedIn(rows, state.value.counted, state.value.ticked, band)
            .firstOrNull()

        // Becomes null when the band has no folded rows.
        foldFocus.value = first?.id
        foldOpen.value = foldOpen.value + band
    }
}
