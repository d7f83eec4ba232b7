/*
 * Checks TdHomeSource over an Epsilon chat folder of 45 files, ep 01 to ep 45, modified one second
 * apart so that ep 45 is the newest. A chat read must return one page of HomeReads.CHAT_PAGE items
 * with a lane that is not done. Reading on from the lane's cursors must return the rest and reach
 * the end; recentMedia must lead with ep 45, and an item fetched by id must have nothing on the
 * device.
 */
package com.telronix

import com.telronix.data.LocalFileAvailability
import com.telronix.data.Td
import com.telronix.ui.browse.HomeReads
import com.telronix.ui.browse.TdHomeSource
import java.io.File
import kotlinx.coroutines.runBlocking
import org.drinkless.tdlib.StandInLibrary
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Home's data source over the messaging-service stand-in. */
class HomeSourceTest {
    private val chat = File(TdKit.home, "library/Epsilon")

    @Before
    fun library() {
        TdKit.signedIn()
        chat.mkdirs()
        val start = System.currentTimeMillis() - 1_000_000
        for (i in 1..45) File(chat, "ep %02d.mp4".format(i)).apply { writeBytes(ByteArray(10)); setLastModified(start + i * 1000L) }
    }

    @After
    fun empty() {
        chat.deleteRecursively()
    }

    @Test
    fun aChatReadsPagesUntilItHasEnoughAndRecentVideosComeNewestFirst() = runBlocking {
        val id = StandInLibrary.idOf("Epsilon")
        val (items, lane) = TdHomeSource.chatMediaRead(id)
        // Pages of 20 until at least 20 items: one page, and the lane goes on from there.
        assertEquals(HomeReads.CHAT_PAGE, items.size)
        assertFalse(lane.done)
        // Resumes from where the first read stopped: 45 files minus the first page of 20 leaves
        // 25, and the chat then ends.
        val rest = TdHomeSource.chatMediaFrom(id, lane.cursors)
        assertEquals(25, rest.items.size)
        assertTrue(rest.endReached)
        assertEquals("ep 45", TdHomeSource.recentMedia().first().title)
        val item = TdHomeSource.mediaItem(id, items.first().messageId)!!
        // The library files have not been downloaded, so availability is None and the item is not
        // whole on the device.
        assertEquals(LocalFileAvailability.None, Td.localFileAvailability(item.fileId))
        assertFalse(TdHomeSource.wholeOnDevice(item))
    }
}
