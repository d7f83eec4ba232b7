package com.telronix.ui.browse

import com.telronix.data.TgLink

/**
 * A link the user could open, with the label and detail shown for it.
 */
data class LinkOffer(
    val label: String,
    val detail: String,
    val link: TgLink,
)
