package com.telronix.ui.auth

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.telronix.data.Country
import com.telronix.data.Td
import com.telronix.ui.components.SkeletonBox
import com.telronix.ui.components.rememberShimmer
import com.telronix.ui.i18n.localStrings
import com.telronix.ui.theme.Motion

private const val FADE_MS = 220
private const val AREA_DIGITS = 4

/**
 * The country an entered number belongs to.
 *
 * The dial code decides, under the user's own pick. When several countries share that dial code
 * and digits have been typed, the number itself is looked up; the lookup is repeated only when the
 * dial code or the first [AREA_DIGITS] national digits change. A failed lookup counts as no answer.
 */
@Composable
internal fun rememberEntryCountry(entry: PhoneEntry, countries: List<Country>): Country {
    val shared = PhoneRules.candidates(countries, entry.dial).size > 1
    // The lookup reruns only when these keys change, so typing past the first four national digits
    // keeps the earlier answer; until a lookup finishes, areaIso stays null.
    val areaIso by produceState<String?>(null, shared, entry.dial, entry.national.take(AREA_DIGITS)) {
        // A dial code with one candidate, or no national digits yet, needs no lookup.
        value = if (!shared || entry.national.isEmpty()) null
        else runCatching { Td.phoneCountry(entry.dial + entry.national) }.getOrNull()
    }
    return PhoneRules.country(countries, entry.dial, areaIso, entry.chosenIso)
}

/**
 * The phone field's state, restored across recreation. It is filled from [initial] once the
 * countries are known, but only while the field is still empty, so typed digits are never overwritten.
 */
@Composable
internal fun rememberPhoneEntry(initial: String?, countries: List<Country>): PhoneEntry {
    val state = rememberSaveable(saver = PhoneEntry.saver) { PhoneEntry() }
    LaunchedEffect(countries) {
        // Keyed on countries, so a late list still fills the field, but never once the user has
        // typed anything.
        if (initial != null && countries.isNotEmpty() && state.dial.isEmpty() && state.national.isEmpty()) {
            // The leading plus makes the digits read as a dial code followed by the national
            // number.
            state.take("+" + PhoneRules.digits(initial), countries)
        }
    }
    return state
}

/**
 * Crossfades between a shimmering skeleton of [skeletonWidth] by [skeletonHeight] while [waiting]
 * and [content] once the guess is in. The fade is a snap when reduced motion is on.
 */
@Composable
internal fun GuessFade(
    waiting: Boolean,
    skeletonWidth: Dp,
    modifier: Modifier = Modifier,
    skeletonHeight: Dp = 18.dp,
    content: @Composable () -> Unit,
) {
    // Read here because the semantics lambda below is not composable and cannot read the local
    // itself.
    val describe = localStrings.current.loginFindingCountry
    Crossfade(
        waiting,
        modifier,
        if (Motion.reduced) snap() else tween(durationMillis = FADE_MS),
        label = "country guess",
    ) { guessing ->
        // Both faces sit centred at the start, so the skeleton takes the place of the content.
        Box(contentAlignment = Alignment.CenterStart) {
            if (guessing) {
                SkeletonBox(
                    rememberShimmer(),
                    Modifier.size(skeletonWidth, skeletonHeight).semantics { contentDescription = describe },
                )
            } else {
                content()
            }
        }
    }
}
