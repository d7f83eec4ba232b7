package com.telronix.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.text.font.createFontFamilyResolver
import com.telronix.i18n.Translator

/**
 * Provides a font family resolver that has already resolved the fallback families
 * for the Han variant of the active language.
 */
@Composable
fun ProvideFallbackFonts(content: @Composable () -> Unit) {
    // A language change emits here and recomposes, which may yield a different Han variant and so
    // a new resolver.
    val tags by Translator.active.collectAsState()
    val han = FallbackFonts.hanFor(tags.tag)
    // Keyed on the Han variant only, so ordinary recomposition does not rebuild the resolver.
    val resolver =
        remember(han) {
            // A fresh resolver, not the ambient one, so the families resolved below stay with the
            // instance that gets provided.
            createFontFamilyResolver().also { built ->
                // Resolve each fallback family up front; a family that fails to load is skipped.
                FallbackFonts.inOrder(han)
                    .forEach { runCatching { built.resolve(it) } }
            }
        }
    // Only text inside content sees this resolver.
    CompositionLocalProvider(LocalFontFamilyResolver provides resolver, content)
}
