/*
 * Checks the rules of first-run setup and the tour: when setup shows, which steps a device gets,
 * how steps are grouped into pages, and how SetupState moves between pages. The tour tests also
 * require a light and a dark picture for every desktop page as resources under /onboarding, and
 * they check that only the desktop copy says where Settings opens.
 */
package com.telronix.ui.onboarding

import com.telronix.data.DeviceForm
import com.telronix.data.Recommendation
import com.telronix.i18n.Translator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SetupRulesTest {
    @Test
    fun decideWaitsForChatsUntilTheTimerFires() {
        // With nothing pending the decision is None. A pending setup waits for chats to load
        // unless the timer has already fired.
        assertEquals(Setup.Decision.None, Setup.decide(pending = false, chatsLoaded = true))
        assertEquals(Setup.Decision.Wait, Setup.decide(pending = true, chatsLoaded = false))
        assertEquals(Setup.Decision.Show, Setup.decide(pending = true, chatsLoaded = false, waitedOut = true))
        assertEquals(Setup.Decision.Show, Setup.decide(pending = true, chatsLoaded = true))
    }

    @Test
    fun stepsFollowTheDeviceAndItsRecommendations() {
        // Without recommendations, a desktop with posters gets Posters, Storage and Performance.
        assertEquals(
            listOf(SetupStep.Posters, SetupStep.Storage, SetupStep.Performance),
            Setup.stepsFor(DeviceForm.Desktop, posters = true, recommendations = emptyList()),
        )
        // A desktop's device step never covers performance; a phone also asks about mobile data.
        assertEquals(
            listOf(SetupStep.Device, SetupStep.Performance),
            Setup.stepsFor(DeviceForm.Desktop, posters = false, listOf(Recommendation.ReduceMotion)),
        )
        assertEquals(
            listOf(SetupStep.Device, SetupStep.MobileData),
            Setup.stepsFor(DeviceForm.Phone, posters = false, listOf(Recommendation.ReduceMotion)),
        )
    }

    @Test
    fun switchOnlyStepsShareTheLastPage() {
        // withCrashReports adds the CrashReports step once, and calling it again leaves the list
        // unchanged. Storage and CrashReports share the last page, and Performance stands alone
        // before them.
        val steps = Setup.withCrashReports(listOf(SetupStep.Storage, SetupStep.Performance), available = true)
        assertEquals(steps, Setup.withCrashReports(steps, available = true))
        assertEquals(
            listOf(listOf(SetupStep.Performance), listOf(SetupStep.Storage, SetupStep.CrashReports)),
            Setup.pages(steps),
        )
        assertEquals(listOf(listOf(SetupStep.Storage)), Setup.pages(listOf(SetupStep.Storage)))
    }

    @Test
    fun setupStatePagesStopAtBothEnds() {
        // On two pages, back fails on the first and next fails on the last, and the step stays
        // Storage.
        val state = SetupState.paged(listOf(listOf(SetupStep.Performance), listOf(SetupStep.Storage)))
        assertFalse(state.back())
        assertTrue(state.canSkipAll)
        assertTrue(state.next())
        assertTrue(state.isLast)
        assertFalse(state.next())
        assertEquals(SetupStep.Storage, state.step)
    }

    @Test
    fun everyStepOffersItsRecommendedChoiceFirst() {
        // Every step offers at least two choices, and Device lists ApplyRecommended first.
        SetupStep.entries.forEach { assertTrue(it.choices.size >= 2) }
        assertEquals(SetupChoice.ApplyRecommended, SetupStep.Device.choices.first())
    }

    @Test
    fun tourShowsEachDesktopPageWithItsPicture() {
        val pages = Tour.pages(DeviceForm.Desktop)
        // TvHome belongs only to the TV tour.
        assertFalse(TourPage.TvHome in pages)
        assertTrue(TourPage.TvHome in Tour.pages(DeviceForm.Tv))
        for (page in pages) for (dark in listOf(true, false)) {
            val name = tourImageName(page, dark)
            assertNotNull(name, TourPage::class.java.getResource("/onboarding/$name"))
        }
    }

    @Test
    fun onlyTheDesktopTourSaysSettingsOpenFromTheSideBar() {
        val en = Translator.english
        // The line saying Settings opens from the side bar appears in the desktop copy and not in
        // the phone or TV copy.
        assertTrue(en.tourSettingsWhereDesktop in en.tourCopy(TourPage.Settings, DeviceForm.Desktop).lines)
        for (form in listOf(DeviceForm.Phone, DeviceForm.Tv)) {
            assertFalse(en.tourSettingsWhereDesktop in en.tourCopy(TourPage.Settings, form).lines)
        }
    }
}
