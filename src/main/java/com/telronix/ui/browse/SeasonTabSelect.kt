package com.telronix.ui.browse

import androidx.compose.runtime.State
import com.telronix.data.SeriesSeason

// On a TV, a season tab that takes focus selects its season.
internal fun selectFocusedSeason(
    tv: Boolean,
    onSelect: (Int) -> Unit,
    season: SeriesSeason,
    focused: State<Boolean>,
) {
    // Off a TV, gaining focus selects no season.
    if (focused.value && tv) onSelect(season.number)
}
