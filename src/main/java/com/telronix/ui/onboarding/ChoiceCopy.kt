package com.telronix.ui.onboarding

/** The title and explanatory detail of one choice. */
data class ChoiceCopy(val title: String, val detail: String)
