package com.telronix.ui.onboarding

/**
 * What the card says about one recommendation.
 */
data class RecommendationCopy(val title: String, val detail: String)
