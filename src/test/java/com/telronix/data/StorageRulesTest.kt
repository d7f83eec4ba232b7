/*
 * Checks three storage rules: which sections FreeUpReview picks by default and how many bytes a
 * set of picks covers, how StorageChart turns disk figures into ring slices, and how
 * FolderCopy.plan splits files into those that fit a byte budget and those it skips. Every
 * expected number is a sum or a share of the sizes built here, so each one can be traced by hand.
 * Only the copy plan touches the disk, through a temporary directory that it deletes at the end.
 */
package com.telronix.data

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Choosing what to free, the storage ring's figures and the copy plan. */
class StorageRulesTest {
    /**
     * The Downloads section holds one 700-byte item, and Recent holds items of 200 and 100 bytes,
     * so the totals asserted below are sums of these three sizes.
     */
    private val downloads = FreeUpReview.Section(FreeUpReview.Group.Downloads, "D", listOf(FreeUpReview.Item("1", "Film", 700, fileId = 1)))
    private val recent = FreeUpReview.Section(FreeUpReview.Group.Recent, "R", listOf(FreeUpReview.Item("a", "a", 200), FreeUpReview.Item("b", "b", 100)))

    @Test
    fun theDownloadsStayUnpickedAtFirstAndPickingThemAsksFirst() {
        val sections = listOf(downloads, recent)
        // The initial picks leave Downloads out and take Recent, which gives 200 + 100 = 300 bytes
        // and no downloads to confirm.
        val start = FreeUpReview.initial(sections)
        assertFalse(FreeUpReview.picked(start, downloads))
        assertTrue(FreeUpReview.picked(start, recent))
        assertEquals(300L, FreeUpReview.bytes(start, sections))
        assertTrue(FreeUpReview.downloadsPicked(start, sections).isEmpty())
        // Toggling Downloads in adds its 700 bytes for 1000. Toggling Recent out of that set then
        // leaves only the 700.
        val all = FreeUpReview.toggle(start, downloads)
        assertEquals(1000L, FreeUpReview.bytes(all, sections))
        assertEquals(listOf("Film"), FreeUpReview.downloadsPicked(all, sections).map { it.name })
        assertEquals(700L, FreeUpReview.bytes(FreeUpReview.toggle(all, recent), sections))
    }

    @Test
    fun aWhollyPickedGroupTakesItsNewItemsWhenMeasuredAgain() {
        val picks = FreeUpReview.initial(listOf(downloads, recent))
        val grown = recent.copy(items = recent.items + FreeUpReview.Item("c", "c", 50))
        // carry maps the old picks onto the re-measured sections. Recent was wholly picked, so its
        // new 50-byte item is picked too: 300 + 50 = 350.
        assertEquals(350L, FreeUpReview.bytes(FreeUpReview.carry(picks, listOf(downloads, recent), listOf(downloads, grown)), listOf(downloads, grown)))
        // A section with no items leaves nothing to free.
        assertTrue(FreeUpReview.nothingToFree(listOf(downloads.copy(items = emptyList()))))
    }

    @Test
    fun theRingSharesTheDiskAmongTheAppsPartsOtherAppsAndFreeSpace() {
        val figures = StorageChart.Figures(app = 1000, deviceFree = 2000, deviceTotal = 4000, parts = mapOf(StorageChart.Part.Downloads to 1000L))
        // The disk has 4000 bytes with 2000 free, so 2000 are used. The app accounts for 1000 of
        // those, all in Downloads, which leaves 1000 for other apps. Out of 360 degrees that gives
        // 90, 90 and 180, and each slice starts where the one before it ends.
        val slices = StorageChart.slices(figures)
        assertEquals(listOf(StorageChart.Part.Downloads, StorageChart.Part.OtherApps, StorageChart.Part.Free), slices.map { it.part })
        assertEquals(listOf(90f, 90f, 180f), slices.map { it.sweepDeg })
        assertEquals(listOf(0f, 90f, 180f), slices.map { it.startDeg })
        // All-zero figures produce no slices at all.
        assertTrue(StorageChart.slices(StorageChart.Figures(0, 0, 0)).isEmpty())
    }

    @Test
    fun theCopyPlanSavesWhatFitsAndSkipsWhatIsNotDownloaded() {
        val dir = Files.createTempDirectory("plan").toFile()
        val files = listOf(300, 500, 100).mapIndexed { i, n -> File(dir, "$i.mp4").apply { writeBytes(ByteArray(n)) } }
        // With a budget of 850, the first two files fit (300 + 500 = 800), and adding the third
        // would make 900. gone.mp4 does not exist, so it lands in skippedLines and not among the
        // three items.
        val plan = FolderCopy.plan(files + File(dir, "gone.mp4"), dir, 850, { it }, { it.name })
        assertEquals(3, plan.items.size)
        assertFalse(plan.fits)
        assertEquals(files.take(2), plan.fitting)
        assertEquals(800L, plan.fittingBytes)
        assertEquals(listOf("gone.mp4: not downloaded"), plan.skippedLines)
        // A budget of exactly 900 fits all three files, so a plan that lands on the limit still
        // fits.
        assertTrue(FolderCopy.plan(files, dir, 900, { it }, { it.name }).fits)
        dir.deleteRecursively()
    }
}
