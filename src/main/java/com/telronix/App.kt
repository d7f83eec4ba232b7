package com.telronix

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.telronix.data.Accent
import com.telronix.data.SettingsStore
import com.telronix.data.ThemeChoice
import com.telronix.i18n.Translator
import com.telronix.ui.components.BrandLoaderHandOff
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.nav.BackStack
import com.telronix.ui.nav.LocalBackStack
import com.telronix.ui.theme.AccentRoles
import com.telronix.ui.theme.LocalDarkTheme
import com.telronix.ui.theme.ProvideFallbackFonts
import com.telronix.ui.theme.TmAccents
import com.telronix.ui.theme.TmSchemes
import com.telronix.ui.theme.UiScaled
import com.telronix.ui.theme.localPureBlack
import com.telronix.ui.theme.rememberUiScale

/** The shell: the theme, the strings and the back stack around the program's screens. */
@Composable
fun App(settings: SettingsStore, backStack: BackStack) {
    val theme by settings.themeChoice.collectAsState(ThemeChoice.default)
    val pureBlack by settings.pureBlack.collectAsState(false)
    val accent by settings.accent.collectAsState(Accent.default)
    val strings by Translator.active.collectAsState()
    val scale by rememberUiScale(settings)
    val dark = when (theme) {
        ThemeChoice.System -> isSystemInDarkTheme()
        ThemeChoice.Dark -> true
        ThemeChoice.Light -> false
    }
    CompositionLocalProvider(
        LocalDarkTheme provides dark,
        localPureBlack provides pureBlack,
        LocalStrings provides strings,
        LocalBackStack provides backStack,
    ) {
        MaterialTheme(colorScheme = TmSchemes.of(dark, pureBlack).with(TmAccents.roles(accent, dark))) {
            ProvideFallbackFonts {
                UiScaled(scale) {
                    BrandLoaderHandOff(strings.loaderStarting)
                }
            }
        }
    }
}

/** The scheme with the accent's roles in place of its own; no roles keep the base accent. */
private fun ColorScheme.with(roles: AccentRoles?): ColorScheme = if (roles == null) this else copy(
    primary = roles.primary, onPrimary = roles.onPrimary,
    primaryContainer = roles.primaryContainer, onPrimaryContainer = roles.onPrimaryContainer,
    inversePrimary = roles.inversePrimary,
    secondary = roles.secondary, onSecondary = roles.onSecondary,
    secondaryContainer = roles.secondaryContainer, onSecondaryContainer = roles.onSecondaryContainer,
    tertiary = roles.tertiary, onTertiary = roles.onTertiary,
    tertiaryContainer = roles.tertiaryContainer, onTertiaryContainer = roles.onTertiaryContainer,
)
