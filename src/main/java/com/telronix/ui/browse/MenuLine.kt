package com.telronix.ui.browse

import androidx.compose.ui.graphics.vector.ImageVector

/** One menu row; [detail] is optional. */
class MenuLine(
    val label: String,
    val icon: ImageVector,
    val detail: String? = null,
    val onSelect: () -> Unit,
)
