/*
 * No-argument callback that toggles the star on one row, by its id.
 */
package com.telronix.ui.browse

import com.telronix.data.ChatPicking

internal class ToggleStar(
    private val model: AddChatsViewModel,
    private val row: ChatPicking.Row,
) : () -> Unit {

    override fun invoke() = model.toggleStar(row.id)
}
