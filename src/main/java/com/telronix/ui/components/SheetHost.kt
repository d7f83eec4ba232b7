package com.telronix.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// Shows content in a sheet supplied by the host.
interface SheetHost {
    /**
     * Content is laid out in a ColumnScope, so its children stack vertically.
     */
    @Composable
    fun Sheet(
        onDismiss: () -> Unit,
        visible: Boolean,
        content: @Composable ColumnScope.() -> Unit,
    )
}
