package com.telronix.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Whether the dark scheme is showing; the shell provides it with the theme. */
val LocalDarkTheme: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/** The same local under the spelling some callers use. */
@get:JvmName("localDarkThemeSpelling")
val localDarkTheme: ProvidableCompositionLocal<Boolean> get() = LocalDarkTheme

/** Whether the dark scheme paints a pure black floor; the shell provides it with the theme. */
val localPureBlack: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** Palette warning colour, for the dark theme (Tone.caution picks a darker amber on light). */
val caution = Color(0xFFFFB74D)

/** Palette colour for destructive actions, theme-invariant. */
val danger = Color(0xFFFF5449)

/** Foreground drawn on artwork; the same white as [OnArt]. */
val onArt = OnArt

/** Secondary text on the app's dark surfaces. */
val TextSecondary = Color(0xFFB4B8C2)

/** Corner radii, the Material shape scale. */
object Corner {
    val extraSmall: Dp = 4.dp
    val small: Dp = 8.dp
    val medium: Dp = 12.dp
    val large: Dp = 16.dp
    val extraLarge: Dp = 28.dp
}

/** The accent roles of a colour scheme, in the order TmAccents writes them. */
class AccentRoles(
    val primary: Color,
    val onPrimary: Color,
    val primaryContainer: Color,
    val onPrimaryContainer: Color,
    val inversePrimary: Color,
    val secondary: Color,
    val onSecondary: Color,
    val secondaryContainer: Color,
    val onSecondaryContainer: Color,
    val tertiary: Color,
    val onTertiary: Color,
    val tertiaryContainer: Color,
    val onTertiaryContainer: Color,
)

/** The base schemes: the app's own blue accent on neutral surfaces. */
object TmSchemes {
    val dark: ColorScheme = darkColorScheme(
        primary = Color(0xFF8AB4FF), onPrimary = Color(0xFF002F66),
        primaryContainer = Color(0xFF1F4A8A), onPrimaryContainer = Color(0xFFD7E3FF),
        inversePrimary = Color(0xFF2A5EA8),
        secondary = Color(0xFFBDC7DC), onSecondary = Color(0xFF273141),
        secondaryContainer = Color(0xFF3D4758), onSecondaryContainer = Color(0xFFD9E3F8),
        tertiary = Color(0xFFDBBCE1), onTertiary = Color(0xFF3E2845),
        tertiaryContainer = Color(0xFF563E5C), onTertiaryContainer = Color(0xFFF8D8FE),
        background = Color(0xFF111318), onBackground = Color(0xFFE2E2E9),
        surface = Color(0xFF111318), onSurface = Color(0xFFE2E2E9),
        surfaceVariant = Color(0xFF44474F), onSurfaceVariant = Color(0xFFC4C6D0),
        surfaceContainerLowest = Color(0xFF0C0E13), surfaceContainerLow = Color(0xFF191C20),
        surfaceContainer = Color(0xFF1D2024), surfaceContainerHigh = Color(0xFF282A2F),
        surfaceContainerHighest = Color(0xFF33353A),
        outline = Color(0xFF8E9099), outlineVariant = Color(0xFF44474F),
        error = Color(0xFFFFB4AB), onError = Color(0xFF690005),
        scrim = Color.Black,
    )

    val light: ColorScheme = lightColorScheme(
        primary = Color(0xFF2A5EA8), onPrimary = Color.White,
        primaryContainer = Color(0xFFD7E3FF), onPrimaryContainer = Color(0xFF001B3F),
        inversePrimary = Color(0xFF8AB4FF),
        secondary = Color(0xFF555F71), onSecondary = Color.White,
        secondaryContainer = Color(0xFFD9E3F8), onSecondaryContainer = Color(0xFF121C2B),
        tertiary = Color(0xFF6F5675), onTertiary = Color.White,
        tertiaryContainer = Color(0xFFF8D8FE), onTertiaryContainer = Color(0xFF28132F),
        background = Color(0xFFF9F9FF), onBackground = Color(0xFF1A1B20),
        surface = Color(0xFFF9F9FF), onSurface = Color(0xFF1A1B20),
        surfaceVariant = Color(0xFFE0E2EC), onSurfaceVariant = Color(0xFF44474F),
        surfaceContainerLowest = Color.White, surfaceContainerLow = Color(0xFFF3F3FA),
        surfaceContainer = Color(0xFFEDEDF4), surfaceContainerHigh = Color(0xFFE8E7EF),
        surfaceContainerHighest = Color(0xFFE2E2E9),
        outline = Color(0xFF74777F), outlineVariant = Color(0xFFC4C6D0),
        error = Color(0xFFBA1A1A), onError = Color.White,
        scrim = Color.Black,
    )

    private val pureBlack: ColorScheme = dark.copy(
        background = Color.Black, surface = Color.Black,
        surfaceContainerLowest = Color.Black, surfaceContainerLow = Color(0xFF0E0E10),
        surfaceContainer = Color(0xFF141417), surfaceContainerHigh = Color(0xFF1C1C20),
        surfaceContainerHighest = Color(0xFF25252A),
    )

    /** The base scheme for the theme choice; pure black only applies to the dark scheme. */
    fun of(dark: Boolean, pureBlack: Boolean): ColorScheme = when {
        !dark -> light
        pureBlack -> this.pureBlack
        else -> this.dark
    }
}

/** Accent roles built from a user-picked seed colour. */
object TmCustomAccent {
    /** Lightness of the primary in each theme, so text on it and around it stays readable. */
    private const val DARK_PRIMARY = 0.72f
    private const val LIGHT_PRIMARY = 0.38f

    /** Hue in degrees and saturation (0..1) of [color]. */
    fun hsl(color: Color): Pair<Float, Float> {
        val r = color.red; val g = color.green; val b = color.blue
        val max = maxOf(r, g, b); val min = minOf(r, g, b)
        val d = max - min
        val saturation = if (d == 0f) 0f else d / (1f - kotlin.math.abs(max + min - 1f))
        val hue = when {
            d == 0f -> 0f
            max == r -> 60f * ((g - b) / d).mod(6f)
            max == g -> 60f * ((b - r) / d + 2f)
            else -> 60f * ((r - g) / d + 4f)
        }
        return hue to saturation.coerceIn(0f, 1f)
    }

    /** Whether the seed's own lightness is out of the readable range and so gets moved. */
    fun adjusted(seed: Color): Boolean {
        val l = lightness(seed)
        return l > 0.8f || l < 0.25f
    }

    /** The thirteen roles for [seed]: the seed's hue and saturation at readable lightnesses. */
    fun roles(seed: Color, dark: Boolean): AccentRoles {
        val (h, s) = hsl(seed)
        fun tone(sat: Float, l: Float) = Color.hsl(h.coerceIn(0f, 359.9f), sat.coerceIn(0f, 1f), l)
        fun shifted(by: Float, sat: Float, l: Float) =
            Color.hsl((h + by).mod(360f).coerceIn(0f, 359.9f), sat.coerceIn(0f, 1f), l)
        val primary = tone(s, if (dark) DARK_PRIMARY else LIGHT_PRIMARY)
        val onPrimary = if (dark) tone(s, 0.16f) else Color.White
        return if (dark) AccentRoles(
            primary, onPrimary, tone(s * 0.8f, 0.30f), tone(s, 0.90f), tone(s, LIGHT_PRIMARY),
            tone(s * 0.3f, 0.78f), tone(s * 0.3f, 0.18f), tone(s * 0.3f, 0.30f), tone(s * 0.3f, 0.90f),
            shifted(60f, s * 0.4f, 0.78f), shifted(60f, s * 0.4f, 0.18f), shifted(60f, s * 0.4f, 0.30f),
            shifted(60f, s * 0.4f, 0.90f),
        ) else AccentRoles(
            primary, onPrimary, tone(s, 0.90f), tone(s, 0.12f), tone(s, DARK_PRIMARY),
            tone(s * 0.3f, 0.40f), Color.White, tone(s * 0.3f, 0.90f), tone(s * 0.3f, 0.12f),
            shifted(60f, s * 0.4f, 0.40f), Color.White, shifted(60f, s * 0.4f, 0.90f),
            shifted(60f, s * 0.4f, 0.12f),
        )
    }

    private fun lightness(c: Color): Float = (maxOf(c.red, c.green, c.blue) + minOf(c.red, c.green, c.blue)) / 2f
}
