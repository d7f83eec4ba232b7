/*
 * Flips the tick from the value captured at construction, then toggles the row in the model.
 */
package com.telronix.ui.browse

import com.telronix.data.ChatPicking

internal class ToggleTick(
    private val tick: (Boolean) -> Unit,
    private val ticked: Boolean,
    private val model: AddChatsViewModel,
    private val row: ChatPicking.Row,
) : () -> Unit {

    override fun invoke() {
        tick(!ticked)
        model.toggle(row.id)
    }
}
