package com.telronix.ui.auth

import com.telronix.data.Country
import com.telronix.data.PhoneCountries
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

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
