package com.telronix.ui.onboarding

/** What one tour page says: a title and its lines. */
data class TourCopy(
    val title: String,
    val lines: List<String>,
)
