/*
 * No-argument callback that toggles one row in the model by its id.
 */
package com.telronix.ui.browse

import com.telronix.data.ChatPicking

internal class ToggleRow(
    private val model: AddChatsViewModel,
    private val row: ChatPicking.Row,
) : () -> Unit {

    override fun invoke() = model.toggle(row.id)
}
