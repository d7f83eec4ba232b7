package com.telronix.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import com.telronix.data.Country
import com.telronix.data.Td
import kotlinx.coroutines.flow.first

/**
 * Pre-selects a country from the location guess when the screen first
 * appears, then stands aside for a manual pick.
 *
 * One-shot: the guess is routed into [onFound] at most once. [wanted]
 * only seeds a saved local flag, so once the guess has finished it is
 * never run again for this composable.
 *
 * Returns whether the guess is still in flight, so the caller can hold
 * back manual entry until there's an answer either way.
 */
@Composable
fun rememberCountryGuess(
    countries: List<Country>,
    wanted: Boolean,
    localIso: () -> String?,
    onFound: (Country) -> Unit,
): Boolean {
    // Saved across recreation, so a guess that already finished isn't run again; it starts
    // finished when no guess is wanted.
    var finished by rememberSaveable { mutableStateOf(!wanted) }
    val latestCountries by rememberUpdatedState<List<Country>>(countries)
    val latestOnFound by rememberUpdatedState<(Country) -> Unit>(onFound)
    // The effect is keyed on Unit and never restarts, so it reads these holders to see the newest
    // list, callback and lookup.
    val latestLocalIso by rememberUpdatedState(localIso)

    LaunchedEffect(Unit) {
        if (finished) return@LaunchedEffect
        val country = CountryGuess.country(
            // Wait for a non-empty country list before guessing.
            countries = {
                snapshotFlow { latestCountries }.first { it.isNotEmpty() }
            },
            guessed = { Td.guessedCountryCode() },
            localIso = { latestLocalIso() },
        )
        if (country != null) latestOnFound(country)
        // Set even when no country matched, so the caller stops holding back manual entry.
        finished = true
    }

    return !finished
}
