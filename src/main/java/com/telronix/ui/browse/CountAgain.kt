/*
 * Bundles one row with the model so a no-argument callback recounts that row by id.
 */
package com.telronix.ui.browse

import com.telronix.data.ChatPicking

/** counts the row once more */
internal class CountAgain(
    private val model: AddChatsViewModel,
    private val row: ChatPicking.Row,
) : () -> Unit {

    override fun invoke() = model.countAgain(row.id)
}
