package com.telronix.ui.browse

import com.telronix.data.ChatInfo
import com.telronix.data.InvitePreview
import com.telronix.data.TgLink

/** Where the flow is. */
sealed interface LinkStep {
    /** The link is being opened. */
    data class Opening(
        val link: TgLink,
    ) : LinkStep

    /** An invite link, with its preview. */
    data class Invite(
        val preview: InvitePreview,
    ) : LinkStep

    /** A public chat. */
    data class Public(
        val info: ChatInfo,
    ) : LinkStep

    /** Opening the link failed with [message]. */
    data class Failed(
        val message: String,
    ) : LinkStep
}
