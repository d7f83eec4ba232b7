package com.telronix.ui.onboarding

/**
 * A place a question can send you, presented under the option itself.
 */
class SetupPlace(
    val name: String,
    val open: () -> Unit,
)
