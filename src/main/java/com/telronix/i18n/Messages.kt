package com.telronix.i18n

import java.util.Locale

/**
 * The program's texts in one language. The English text is written here; [translate] turns each into
 * the table's language (the pseudo-locale is generated from English this way).
 */
class Messages(val tag: String, private val translate: (String) -> String) {
    val formatter = LocaleFormatter(Locale.forLanguageTag(tag))

    /** The table itself, for callers that reach it through [L]. */
    val messages: Messages get() = this

    private fun say(text: String, vararg args: Any): String =
        if (args.isEmpty()) translate(text) else translate(text).format(*args)

    // ---- common
    val commonCancel = say("Cancel")
    val commonClose = say("Close")
    val commonDone = say("Done")
    val commonPlay = say("Play")
    val commonRetry = say("Retry")
    val commonLoading = say("Loading…")
    val commonRefresh = say("Refresh")
    val commonKeepLooking = say("Keep looking")
    val commonSlowAnswer = say("This is taking longer than usual.")
    val commonBackToTop = say("Back to top")
    val commonWatched = say("Watched")
    fun commonOfTotal(part: String, total: String) = say("%s of %s", part, total)
    val searchAllChats = say("Search all chats")
    val pickerChooseChats = say("Choose chats")
    val settingsWhatsNew = say("What's new")

    // ---- viewing summary
    val profileHeading = say("Your viewing")
    val profileWatching = say("Watching")
    val profileWatched = say("Watched")
    val profileStarred = say("Watch later")

    // ---- appearance
    val themeSystem = say("System")
    val themeDark = say("Dark")
    val themeLight = say("Light")
    val themeSystemDetail = say("Follows your system's light or dark setting.")
    val themeSystemTvDetail = say("Follows the TV's setting.")
    val themeDarkDetail = say("Dark surfaces, easy on the eyes at night.")
    val themeLightDetail = say("Light surfaces for bright rooms.")
    val accentBlue = say("Blue")
    val accentCustom = say("Custom")
    val accentRed = say("Red")
    val accentOrange = say("Orange")
    val accentAmber = say("Amber")
    val accentEmerald = say("Emerald")
    val accentTeal = say("Teal")
    val accentViolet = say("Violet")
    val accentPink = say("Pink")
    val accentMonochrome = say("Monochrome")
    val accentCustomTitle = say("Custom accent")
    val accentCustomHue = say("Hue")
    val accentCustomSaturation = say("Strength")
    val accentCustomAdjusted = say("Adjusted a little so text stays readable.")
    val interfaceSizeSmall = say("Small")
    val interfaceSizeDefault = say("Default")
    val interfaceSizeLarge = say("Large")
    val interfaceSizeLarger = say("Larger")
    val settingsAppearancePreviewTitle = say("Preview")
    val settingsAppearancePreviewLine = say("This is how titles and text will look.")

    // ---- loading
    val loaderStarting = say("Starting")
}
