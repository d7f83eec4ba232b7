package com.telronix.ui.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue

import com.telronix.data.Country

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
