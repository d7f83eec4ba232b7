package com.telronix.ui.auth

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.telronix.ui.icons.TmIcons

/**
 * Search icon for the country picker.
 */
val countryPickerSearchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = TmIcons.search,
        contentDescription = null,
    )
}
