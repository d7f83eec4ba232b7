package com.telronix.ui.onboarding

import com.telronix.i18n.Languages
import com.telronix.i18n.Translator

/** The logic behind the onboarding flow, separate from the composables. */
object Onboarding {

    /** Page for contributing translations. */
    const val TRANSLATE_URL = "https://app.example/translate/"

    /** Display name of the pseudo-locale entry. */
    const val PSEUDO_NAME = "Pseudo-locale (en-XA)"

    /**
     * The system-default row is always first and the pseudo-locale, when enabled, always last;
     * three languages without pseudo give four rows.
     */
    fun languages(pseudo: Boolean = Translator.pseudoEnabled): List<LanguageChoice> =
        listOf(LanguageChoice(tag = "", name = null)) +
            Languages.all.map { LanguageChoice(tag = it.tag, name = it.name) } +
            if (pseudo) listOf(LanguageChoice(tag = "en-XA", name = PSEUDO_NAME)) else emptyList()
}
