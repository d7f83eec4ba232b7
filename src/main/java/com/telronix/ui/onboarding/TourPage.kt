package com.telronix.ui.onboarding

/**
 * The pages of the first-launch tour, in the order they are shown.
 */
enum class TourPage {
    /**
     * Declaration order is the tour order. imageName lowercases the name, so TvHome becomes
     * "tvhome".
     */
    Videos,
    Home,
    Player,
    Controls,
    Downloads,
    TvHome,
    Settings,
    ;

    /** The drawable name for this page's picture. */
    val imageName: String get() = name.lowercase()
}
