package com.telronix.ui.browse

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One trailing control on an action row.
 *
 * @property short Shorter text shown in place of [label] where space is tight. Null keeps [label].
 * @property toggles Non-null marks the action as an on/off switch with this state; null means it is
 *   not a switch.
 */
internal data class PageAction(
    val label: String,
    val icon: ImageVector,
    val run: () -> Unit,
    val enabled: Boolean = true,
    val progress: Float? = null,
    val short: String? = null,
    val toggles: Boolean? = null,
)
