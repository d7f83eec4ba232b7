package com.telronix.ui.browse

import androidx.compose.ui.graphics.vector.ImageVector
import com.telronix.data.DetailAction

/** One selectable line on a detail page. */
data class DetailRow(
    val action: DetailAction,
    val label: String,
    val icon: ImageVector,
    val detail: String? = null,
    val destructive: Boolean = false,
    val onSelect: () -> Unit,
    // How far through the action is, or null when there is no progress.
    val progress: Float? = null,
    // True while the row is still being worked out.
    val placeholder: Boolean = false,
    // False while the action cannot act yet.
    val enabled: Boolean = true,
)
