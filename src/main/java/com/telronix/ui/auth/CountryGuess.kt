package com.telronix.ui.auth

import com.telronix.data.Country
import com.telronix.data.PhoneCountries
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import com.telronix.data.Td
import kotlinx.coroutines.flow.first

/**
 * The country the login screen preselects.
 *
 * The country table and Telegram's country are fetched under a time
 * limit; when Telegram's answer is missing or unknown, the local one
 * is used instead.
 */
object CountryGuess {
    const val LIMIT_MS = 3_000L

    suspend fun country(
        countries: suspend () -> List<Country>,
        telegramIso: suspend () -> String,
        localIso: () -> String,
        limitMs: Long = LIMIT_MS,
    ): Country? {
        // This is set inside the timed block, so a table that loaded before the limit is kept even
        // if Telegram's answer times out.
        var table: List<Country> = emptyList()
        val byTelegram =
            withTimeoutOrNull(limitMs) {
                table = countries()
                try {
                    telegramIso()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ""
                }
            }.orEmpty()
        // With no table loaded within the limit, no country can be matched.
        if (table.isEmpty()) return null
        return PhoneCountries.byIso(table, byTelegram.trim())
            ?: PhoneCountries.byIso(table, runCatching(localIso).getOrDefault("").trim())
    }

    /**
     * The upper-cased two-letter region subtag of the first language tag
     * that has one, or an empty string when none does. Tags may use
     * either `-` or `_` as separator.
     */
    fun regionOf(tags: List<String>): String =
        tags.firstNotNullOfOrNull { tag ->
            tag
                .trim()
                .split('-', '_')
                .drop(1)
                .firstOrNull { part -> part.length == 2 && part.all { it.isLetter() } }
                ?.uppercase()
        }.orEmpty()
}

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
            telegramIso = { Td.guessedCountryCode() },
            localIso = { latestLocalIso().orEmpty() },
        )
        if (country != null) latestOnFound(country)
        // Set even when no country matched, so the caller stops holding back manual entry.
        finished = true
    }

    return !finished
}
