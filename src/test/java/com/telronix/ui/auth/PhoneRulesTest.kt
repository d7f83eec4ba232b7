/*
 * Checks phone number handling over four countries built here, two of which (the US and Canada)
 * share calling code 1. Inputs look like typed or pasted text, with spaces, a label, a 00 prefix
 * or a trunk zero, and the assertions give the digits that are kept. Further tests cover how
 * PhoneEntry keeps a user's pick against a guess, where template grouping puts separators and the
 * caret, and what country search matches.
 */
package com.telronix.ui.auth

import com.telronix.data.Country
import com.telronix.data.PhoneCountries
import com.telronix.data.PhoneFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneRulesTest {
    private val gb = Country("GB", "United Kingdom", "", "44", listOf("44"))
    private val us = Country("US", "United States", "", "1", listOf("1"))
    private val ca = Country("CA", "Canada", "", "1", listOf("1"))
    private val it = Country("IT", "Italy", "", "39", listOf("39"))
    private val countries = listOf(gb, us, ca, it)

    @Test
    fun internationalInputSplitsIntoCallingCodeAndNationalDigits() {
        // The "(0)" is removed before the call, so the text splits into 44 and the national
        // digits. An unknown calling code gives null.
        assertEquals("44" to "2079460000", PhoneRules.splitInternational("Tel: +44 (0)20 7946 0000".replace("(0)", ""), countries))
        assertNull(PhoneRules.splitInternational("+999", countries))
        // A 00 prefix is read like a plus, and the trunk zero after the code is dropped.
        assertEquals("+442079460000", PhoneRules.international("0044 020 7946 0000", countries))
        // Italy keeps its leading zero; others drop it.
        assertEquals("0612345678", PhoneRules.national("0612345678", "39"))
        assertEquals("2079460000", PhoneRules.national("02079460000", "44"))
    }

    @Test
    fun sharedCallingCodesPickTheAreaThenTheChoiceThenTheUsualCountry() {
        // Among countries sharing code 1, the area's ISO code wins over the chosen one. The chosen
        // ISO code matches without regard to case, and with neither given the US comes back.
        assertEquals(ca, PhoneRules.country(countries, "1", areaIso = "CA", chosenIso = "US"))
        assertEquals(ca, PhoneRules.country(countries, "1", areaIso = null, chosenIso = "ca"))
        assertEquals(us, PhoneRules.country(countries, "1", areaIso = null, chosenIso = null))
        assertNull(PhoneRules.country(countries, "999", null, null))
    }

    @Test
    fun phoneEntryKeepsAPickAgainstAGuessAndTakesPastedNumbers() {
        val entry = PhoneEntry()
        // A guess fills the dial code. After an explicit pick, a later guess no longer changes it.
        entry.guess(gb)
        assertEquals("44", entry.dial)
        entry.pick(it)
        entry.guess(us)
        assertEquals("39", entry.dial)
        // A pasted international number sets the dial code and the national digits together. Two
        // national digits are not enough for ready.
        entry.typeNational("+1 415 555 0100", countries)
        assertEquals("+14155550100", entry.full)
        assertTrue(entry.ready(us))
        assertFalse(PhoneEntry(dial = "1", national = "41").ready(us))
    }

    @Test
    fun groupingShowsSeparatorsAndMapsTheCaretAcrossThem() {
        // Digits fill the template's places with its space between them, and the output stops
        // after the digits typed.
        assertEquals("7700 900", PhoneFormat.format("7700900", "7700 ------"))
        assertEquals("77", PhoneFormat.format("77", "7700 ------"))
        val shown = PhoneFormat.formatInternational("+4477009", countries, "7700 9")
        assertEquals("+44 7700 9", shown)
        // In raw "+4477009", caret 6 sits before the second 0, and that is position 7 in "+44 7700
        // 9". Formatted position 8, just before the space, maps back to raw 7.
        assertEquals(7, PhoneFormat.toFormatted(6, shown))
        assertEquals(7, PhoneFormat.toRaw(8, shown))
    }

    @Test
    fun countrySearchMatchesNameIsoAndCallingCode() {
        // Search matches part of the name regardless of case, the calling code with a plus, and
        // the ISO code. An empty ISO code finds no country.
        assertTrue(PhoneCountries.matches(gb, "king"))
        assertTrue(PhoneCountries.matches(gb, "+44"))
        assertTrue(PhoneCountries.matches(gb, "gb"))
        assertFalse(PhoneCountries.matches(gb, "+1"))
        assertNull(PhoneCountries.byIso(countries, ""))
    }
}
