package com.telronix.data

import com.telronix.i18n.L

/** Light, dark, or following the system. */
enum class ThemeChoice {
    System, Dark, Light;

    val label: String get() = when (this) {
        System -> L.themeSystem
        Dark -> L.themeDark
        Light -> L.themeLight
    }

    val description: String get() = when (this) {
        System -> L.themeSystemDetail
        Dark -> L.themeDarkDetail
        Light -> L.themeLightDetail
    }

    val tvDescription: String get() = if (this == System) L.themeSystemTvDetail else description

    /** Pure black is a variant of the dark scheme, so only choices that can be dark offer it. */
    val offersPureBlack: Boolean get() = this != Light

    companion object {
        val default = System
    }
}

/** The accent colour of the interface; [Custom] takes the user's own seed colour. */
enum class Accent {
    Telegram, Custom, Red, Orange, Amber, Emerald, Teal, Violet, Pink, Monochrome;

    val label: String get() = when (this) {
        Telegram -> L.accentBlue
        Custom -> L.accentCustom
        Red -> L.accentRed
        Orange -> L.accentOrange
        Amber -> L.accentAmber
        Emerald -> L.accentEmerald
        Teal -> L.accentTeal
        Violet -> L.accentViolet
        Pink -> L.accentPink
        Monochrome -> L.accentMonochrome
    }

    companion object {
        val default = Telegram
    }
}

/** The interface size: every dp of the window is multiplied by [factor]. */
enum class UiScale(val factor: Float) {
    Small(0.9f), Default(1f), Large(1.15f), Larger(1.3f);

    val label: String get() = when (this) {
        Small -> L.interfaceSizeSmall
        Default -> L.interfaceSizeDefault
        Large -> L.interfaceSizeLarge
        Larger -> L.interfaceSizeLarger
    }
}
