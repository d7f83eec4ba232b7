package com.telronix.ui.browse

import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telronix.ui.theme.Tone

/** A chip that is chosen or not, as the pickers' scope and copy chips show. */
@Composable
fun CopyChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        modifier = modifier,
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = Tone.accent,
            selectedLabelColor = Tone.onAccent,
        ),
    )
}
