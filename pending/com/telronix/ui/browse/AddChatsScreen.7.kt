package com.telronix.ui.browse

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.telronix.ui.components.SettingsSectionLabel

/**
 * Marked as an accessibility heading so screen-reader users can jump from one band label to the
 * next.
 */
@Composable
private fun BandLabel(label: String) {
    SettingsSectionLabel(
        text = label,
        modifier = Modifier
            .padding(start = ROW_INSET, top = 20.dp, end = ROW_INSET, bottom = 8.dp)
            .semantics { heading() },
    )
}
