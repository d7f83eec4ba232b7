/*
 * Builds the title and lines for each tour page on a given device form, and decides which pages a
 * form shows. tourCopy turns the form into a key string that a few Strings functions use to pick
 * device-specific wording. It gives the Controls page a whole separate set of lines per form, and
 * on Settings it swaps or adds single lines. Tour.pages filters TourPage entries in enum order.
 */
package com.telronix.ui.onboarding

import com.telronix.data.DeviceForm
import com.telronix.i18n.Strings

/**
 * What one tour page says on this device; the device form picks the wording.
 */
fun Strings.tourCopy(page: TourPage, form: DeviceForm): TourCopy {
    // Only the Settings page reads this, to swap in the TV storage line.
    val tv = form == DeviceForm.Tv
    // With no else branch, a new DeviceForm value fails to compile until it gets a key here and a
    // Controls branch below.
    val formKey = when (form) {
        DeviceForm.Tv -> "tv"
        DeviceForm.Desktop -> "desktop"
        DeviceForm.Phone -> "phone"
    }
    return when (page) {
        TourPage.Videos -> TourCopy(
            tourVideosTitle,
            listOf(tourVideosSaved, tourVideosChats, tourVideosSearch(formKey)),
        )
        TourPage.Home -> TourCopy(
            tourHomeTitle,
            listOf(tourHomeContinue, tourHomeRecent, tourHomeStar(formKey)),
        )
        TourPage.Player -> TourCopy(
            tourPlayerTitle,
            listOf(tourPlayerTimebar, tourPlayerTracks, tourPlayerSkip, tourPlayerLock(formKey)),
        )
        // Controls picks a whole title and line set per form instead of passing formKey.
        TourPage.Controls -> when (form) {
            DeviceForm.Tv -> TourCopy(
                tourControlsTitleTv,
                listOf(tourControlsTvOk, tourControlsTvRail, tourControlsTvBack),
            )
            DeviceForm.Desktop -> TourCopy(
                tourControlsTitleDesktop,
                listOf(tourControlsDesktopKeys, tourControlsDesktopFullscreen, tourControlsDesktopMenu),
            )
            DeviceForm.Phone -> TourCopy(
                tourControlsTitlePhone,
                listOf(tourControlsPhoneJump, tourControlsPhoneSwipe, tourControlsPhoneTap),
            )
        }
        TourPage.Downloads -> TourCopy(
            tourDownloadsTitle,
            listOf(tourDownloadsSave, tourDownloadsList, tourDownloadsRemove),
        )
        // Copy is built for any form, even though Tour.pages includes TvHome only on a TV.
        TourPage.TvHome -> TourCopy(
            tourTvHomeTitle,
            listOf(tourTvHomeRow, tourTvHomeAdd),
        )
        // On Desktop this gives five lines, ending with tourSettingsWhereDesktop. On TV and Phone
        // it gives four, and TV uses tourSettingsStorageTv.
        TourPage.Settings -> TourCopy(
            tourSettingsTitle,
            listOf(tourSettingsPlayback, if (tv) tourSettingsStorageTv else tourSettingsStorage, tourSettingsLock, tourSettingsAppearance) +
                listOfNotNull(tourSettingsWhereDesktop.takeIf { form == DeviceForm.Desktop }),
        )
    }
}

/** The tour's pages for a device form. */
object Tour {
    /** Every page in tour order; the TV home page only on a TV. */
    fun pages(form: DeviceForm): List<TourPage> =
        TourPage.entries.filter { it != TourPage.TvHome || form == DeviceForm.Tv }
}
