package com.telronix.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.text.platform.SystemFont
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

/**
 * The system's CJK families, ordered so the regional Han variant that fits the active language
 * comes first (one character is drawn differently in Chinese, Japanese and Korean).
 */
object FallbackFonts {
    /** The Han variants, each with the family names a system ships it under. */
    enum class Han(val families: List<String>) {
        Simplified(listOf("Noto Sans CJK SC", "Source Han Sans SC", "Microsoft YaHei", "PingFang SC")),
        Traditional(listOf("Noto Sans CJK TC", "Source Han Sans TC", "Microsoft JhengHei", "PingFang TC")),
        Japanese(listOf("Noto Sans CJK JP", "Source Han Sans JP", "Yu Gothic", "Hiragino Sans")),
        Korean(listOf("Noto Sans CJK KR", "Source Han Sans KR", "Malgun Gothic", "Apple SD Gothic Neo")),
    }

    /** The Han variant for a BCP 47 language [tag]; other languages read Han as Simplified. */
    fun hanFor(tag: String): Han {
        val lower = tag.lowercase()
        return when {
            lower.startsWith("ja") -> Han.Japanese
            lower.startsWith("ko") -> Han.Korean
            lower.startsWith("zh") && (lower.contains("hant") || lower.contains("-tw") ||
                lower.contains("-hk") || lower.contains("-mo")) -> Han.Traditional
            else -> Han.Simplified
        }
    }

    /** The families to resolve: [han]'s first, then the other variants as a last resort. */
    fun inOrder(han: Han): Iterable<FontFamily> =
        (listOf(han) + Han.entries.filter { it != han })
            .flatMap { it.families }
            .map { FontFamily(SystemFont(it)) }
}
