/*
 * Checks Translator.use, which switches the strings L returns for the whole process, and
 * systemDefault, which picks a language from the system's ordered list. Because the switch is
 * global, the After hook sets English back for later tests.
 */
package com.telronix.i18n

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TranslatorTest {
    @After
    fun english() = Translator.use("en")

    @Test
    fun pseudoLocaleAccentsTextButKeepsArguments() {
        Translator.use(Translator.PSEUDO_TAG)
        val step = L.setupStep(2, 5)
        assertTrue(step.startsWith("[") && step.endsWith("]"))
        assertTrue("2" in step && "5" in step)
        assertNotEquals(Translator.english.setupNext, L.setupNext)
        // An empty tag brings back the English strings.
        Translator.use("")
        assertEquals(Translator.english.setupNext, L.setupNext)
    }

    @Test
    fun systemDefaultTakesTheFirstLanguageShipped() {
        // Tags the app does not ship are skipped, en-GB resolves to en, a list with nothing
        // shipped falls back to en, and en-XA selects the pseudo locale.
        assertEquals("en", Translator.systemDefault(listOf("xx-YY", "en-GB")))
        assertEquals("en", Translator.systemDefault(listOf("xx")))
        assertEquals(Translator.PSEUDO_TAG, Translator.systemDefault(listOf("en-XA")))
    }
}
