package com.telronix.ui.onboarding

/**
 * One row in the language selector: an empty [tag] for the system default, or a
 * language tag with its [name].
 */
data class LanguageChoice(val tag: String, val name: String?)
