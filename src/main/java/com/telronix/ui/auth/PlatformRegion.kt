package com.telronix.ui.auth

import java.util.Locale

/** The default locale's region code, upper-cased. */
internal fun platformRegion(): String = Locale.getDefault().country.uppercase(Locale.ROOT)
