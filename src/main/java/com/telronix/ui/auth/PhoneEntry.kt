package com.telronix.ui.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import com.telronix.data.Country
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.Td
import com.telronix.ui.components.SkeletonBox
import com.telronix.ui.components.rememberShimmer
import com.telronix.ui.i18n.localStrings
import com.telronix.ui.theme.Motion

/**
 * The state behind the login screen's phone fields. [dial]/[national]
 * hold digit strings only; separators are never stored.
 *
 * The class holds raw reactive values and operations only - the number
 * rules live in [PhoneRules].
 */
internal class PhoneEntry(
    dial: String = "",
    national: String = "",
    chosenIso: String? = null,
    touched: Boolean = false,
) {
    var dial by mutableStateOf(dial)
        private set
    var national by mutableStateOf(national)
        private set
    var chosenIso by mutableStateOf(chosenIso)
        private set

    /** Any user interaction - the flag switcher must stop auto-following the SIM. */
    var touched by mutableStateOf(touched)
        private set

    /** The full number: "+" + dial + national. */
    val full: String get() = "+$dial$national"

    /** The dial field was edited directly ("44", "+44", a pasted "+4420..."). */
    fun typeDial(raw: String, countries: List<Country>) {
        touched = true
        // A pasted international number replaces both fields here, before the four-digit dial cap
        // below could clip it.
        if (take(raw, countries)) return
        dial = PhoneRules.digits(raw).take(4)
    }

    /** The national field was edited directly (a pasted "+49 151..." switches the dial too). */
    fun typeNational(raw: String, countries: List<Country>) {
        touched = true
        if (take(raw, countries)) return
        // Cleaned against the current dial. With dial "49", "0151" becomes "151", and the length
        // is capped at 15 minus the dial length.
        national = PhoneRules.national(PhoneRules.digits(raw), dial)
    }

    /** The flag switcher applies the chosen country - an explicit choice, sticky. */
    fun pick(country: Country) {
        touched = true
        chosenIso = country.iso
        dial = country.dialCode
        // The national digits are cleaned again under the new dial, so a zero kept under "39" is
        // dropped after picking a "44" country.
        national = PhoneRules.national(national, dial)
    }

    /** Applies a guessed country while nothing has been typed or picked yet. */
    fun guess(country: Country) {
        // A guess never overrides typing or a pick. A non-empty field blocks it even when touched
        // is false.
        if (touched || dial.isNotEmpty() || national.isNotEmpty()) return
        chosenIso = country.iso
        dial = country.dialCode
    }

    /** Digits that announce themselves as international take over both fields. */
    fun take(raw: String, countries: List<Country>): Boolean {
        val (d, n) = PhoneRules.splitInternational(raw, countries) ?: return false
        dial = d
        national = PhoneRules.national(n, d)
        // Set here as well because take is public and may be called on its own.
        touched = true
        return true
    }

    /** Whether the number is complete enough to log in with. */
    fun ready(country: Country?): Boolean =
        country != null && (dial + national).length >= PhoneRules.MIN_DIGITS

    companion object {
        /** Config-change restoration - without it a rotated screen forgets the typed number. */
        val Saver: Saver<PhoneEntry, Any> = listSaver(
            save = { listOf(it.dial, it.national, it.chosenIso, it.touched) },
            restore = { PhoneEntry(it[0] as String, it[1] as String, it[2] as String?, it[3] as Boolean) },
        )
    }
}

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
internal fun rememberEntryCountry(entry: PhoneEntry, countries: List<Country>): Country? {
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
    val state = rememberSaveable(saver = PhoneEntry.Saver) { PhoneEntry() }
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
