/*
 * Pairs a title with body text as a plain value type.
 */
package com.telronix.ui.onboarding

data class SetupCopy(val title: String, val body: String)
