package com.telronix.ui.i18n

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.telronix.i18n.Messages
import com.telronix.i18n.Translator

/** The active messages inside composition; the shell provides [Translator.active]. */
val LocalStrings: ProvidableCompositionLocal<Messages> = staticCompositionLocalOf { Translator.messages }

/** The same local under the spelling some callers use. */
@get:JvmName("localStringsSpelling")
val localStrings: ProvidableCompositionLocal<Messages> get() = LocalStrings
