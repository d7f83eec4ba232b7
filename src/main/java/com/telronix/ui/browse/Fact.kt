package com.telronix.ui.browse

/** One fact on a detail page: its text, whether it shows as a chip, and whether it is accented. */
data class Fact(val text: String, val chip: Boolean = false, val accent: Boolean = false)
