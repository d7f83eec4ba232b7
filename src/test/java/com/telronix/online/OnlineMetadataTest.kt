/*
 * Drives OnlineMetadata against one StandInMetadata server, started in the companion object and
 * shared with MetaComposablesTest. Each test builds clients over the same temporary settings file
 * and metadata folder, and the tests vary whether the client is enabled and which base address it
 * uses. The cases cover a file name found as a title with its facts, pictures and extras, and a
 * match made by runtime when the name has no year. They also cover answers stored on disk and read
 * back by a disabled client that sends no requests, and picked posters saved as corrections under
 * TdKit.home. The last case checks the MetaConfidence rules on their own.
 */
package com.telronix.online

import com.telronix.data.MediaItem
import com.telronix.data.MediaName
import com.telronix.data.ParsedName
import com.telronix.data.PosterPick
import com.telronix.data.SeriesShelf
import com.telronix.data.SettingsStore
import com.telronix.data.Thumbnails
import com.telronix.data.VideoCorrections
import com.telronix.ui.browse.correctionFor
import com.telronix.stubs.StandInMetadata
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Matching, pictures, facts and the off switch through OnlineMetadata over the metadata stand-in. */
class OnlineMetadataTest {
    private val dir = Files.createTempDirectory("telronix-meta").toFile()
    private val store = SettingsStore(File(dir, "settings.properties"))

    /**
     * Two clients built by this helper share the store and the metadata folder, which is how a
     * second client sees the first one's stored answers.
     */
    private fun client(enabled: Boolean = true, base: String = server.base) =
        OnlineMetadata(store, enabled, null, base, server.images, File(dir, "metadata"))

    @Test
    fun aVideoNameFindsItsTitleFactsAndPictures() = runBlocking {
        val meta = client()
        // MetaQuery.of parses the file name into a query, and the !! relies on it returning one
        // for a non-empty name.
        val found = meta.lookup(MetaQuery.of("Film.2019.1080p.mkv", null)!!) as MetaResult.Found
        assertEquals(101, found.info.id)
        assertEquals(listOf("Drama"), found.info.genres)
        assertEquals(95, found.info.runtimeMin)
        val poster = found.info.posterUrl!!
        assertTrue(meta.image(poster)!!.length() > 0)
        // The downloaded poster decodes 342 pixels wide. After this call, peekOnline finds it
        // without fetching, and Thumbnails.load returns it at the asked width of 500.
        assertEquals(342, Thumbnails.online(poster, 100) { meta.image(poster) }!!.width)
        assertNotNull(Thumbnails.peekOnline(poster, 100))
        assertEquals(500, Thumbnails.load(meta, poster, 500, 100)!!.width)
        assertTrue(meta.logo(found.info)!!.endsWith("/l101.png"))
        val extras = meta.storedExtras(found.info)!!
        assertEquals("Ada Lane", extras.cast.first().name)
        assertNotNull(extras.trailer)
        assertEquals("Brand New", extras.similar.first().title)
    }

    @Test
    fun aFilmIsMatchedByItsRuntimeWhenTheNameHasNoYear() = runBlocking {
        val meta = client()
        // A lookup by title and year gives the info used as the candidate in the checks below.
        val info = (meta.lookup(MetaQuery("film", 2019)) as MetaResult.Found).info
        val name = MediaName.parse("Film.mp4", null)
        val item = MediaItem("1:2", 1, 2, "Film", fileName = "Film.mp4", durationSec = 95 * 60)
        // "Film.mp4" has no year, so peekMatched gives nothing. matched accepts the candidate
        // because 5700 seconds fits its 95-minute runtime, and it rejects a 20-minute file.
        assertNull(meta.peekMatched(item, name, info))
        assertEquals(info, meta.matched(item, name, info)!!.info)
        assertNull(meta.matched(item.copy(durationSec = 20 * 60), name, info))
    }

    @Test
    fun answersAreKeptOverARestartAndOffAsksNothing() = runBlocking {
        val q = MetaQuery.of("Brand New (2024).mp4", null)!!
        assertTrue(client().lookup(q) is MetaResult.Found)
        // The request count is taken before a disabled client is used. After that, the client must
        // answer from stored results only, return Off for new queries and return null for images,
        // so the count stays the same.
        val asked = server.requests
        val again = client(enabled = false)
        assertTrue(again.peek(q) is MetaResult.Found)
        assertEquals(MetaResult.Off, again.lookup(MetaQuery("something else")))
        assertNull(again.image("${server.images}/w342/p999.png"))
        assertEquals(asked, server.requests)
    }

    @Test
    fun aPickedPosterAnswersForTheVideoAndTheCorrectionIsKept() = runBlocking {
        // Corrections are written to corrections.json under TdKit.home, which outlives this test.
        // That is why the test sets excluded back to false at the end.
        val corrections = File(com.telronix.TdKit.home, "corrections.json")
        val meta = client()
        val pick = (meta.candidates(MetaQuery("brand")) as PosterChoices.Found).choices.single { it.title == "Brand New" }.pick
        val item = MediaItem("9:1", 9, 1, "Film", fileName = "Film.2019.mkv")
        VideoCorrections.update(item.id, correctionFor(pick))
        // The stored correction makes the video's query resolve to id 102, although its file name
        // says "Film" 2019.
        assertEquals(102, (meta.lookup(VideoCorrections.queryOf(item)!!) as MetaResult.Found).info.id)
        assertTrue(corrections.readText().contains("102"))
        // "Use the match" drops the pick again.
        VideoCorrections.update(item.id, correctionFor(null))
        // With the pick cleared, the query falls back to the one parsed from the file name.
        assertEquals(MetaQuery("film", 2019), VideoCorrections.queryOf(item))
        assertFalse(corrections.readText().contains("102"))
        // Kept out of the metadata, it has nothing to look up.
        VideoCorrections.update(item.id) { it.copy(excluded = true) }
        assertNull(VideoCorrections.queryOf(item))
        VideoCorrections.update(item.id) { it.copy(excluded = false) }
    }

    @Test
    fun aPickedTitleIsTheMatchOfAVideoWhoseNameDiffers() = runBlocking {
        val meta = client()
        val item = MediaItem("9:2", 9, 2, "Holiday clip", fileName = "Holiday clip.mp4", durationSec = 60)
        // The picked title differs from the file name and the runtimes do not agree, yet the pick
        // alone lets the match go through.
        VideoCorrections.update(item.id, correctionFor(PosterPick(102, MetaKind.Film)))
        val info = (meta.lookup(VideoCorrections.queryOf(item)!!) as MetaResult.Found).info
        assertEquals("Brand New", meta.peekMatched(item, SeriesShelf.episodeOf(item), info)!!.info.title)
        assertEquals(listOf("Comedy"), meta.matched(item, SeriesShelf.episodeOf(item), info)!!.info.genres)
        // Cleared, the pick no longer vouches for it.
        VideoCorrections.update(item.id, correctionFor(null))
        // Once the pick is cleared, neither name nor runtime supports the match any more.
        assertNull(meta.matched(item, SeriesShelf.episodeOf(item), info))
    }

    @Test
    fun unknownTitlesAndAnUnreachableServiceAnswerSo() = runBlocking {
        assertEquals(MetaResult.NoMatch, client().lookup(MetaQuery("nothing like it")))
        // Nothing listens on port 1 on localhost, so the lookup reports Unavailable, which is kept
        // apart from NoMatch.
        assertEquals(MetaResult.Unavailable, client(base = "http://127.0.0.1:1/3").lookup(MetaQuery("film", 2019)))
    }

    @Test
    fun confidenceNeedsTheTitleAndANearYearOrRuntime() {
        val film = MetaInfo(1, MetaKind.Film, "The Film", 2019, runtimeMin = 100)
        // Titles match without regard to case, a year one off still counts (2020 against 2019),
        // and 2015 is too far. A name without a year needs the runtime to confirm: 5700 seconds is
        // 95 minutes and fits 100, while 1800 seconds is 30 minutes and does not.
        assertEquals("title and year", MetaConfidence.basis(ParsedName("the film", 2020), film))
        assertNull(MetaConfidence.basis(ParsedName("The Film", 2015), film))
        assertNull(MetaConfidence.basis(ParsedName("Other"), film))
        assertTrue(MetaConfidence.needsRuntime(ParsedName("The Film"), film, 6000))
        assertTrue(MetaConfidence.runtimeFits(film, 5700))
        assertFalse(MetaConfidence.runtimeFits(film, 1800))
        // An SxxEyy name gives a Show query with a lower-cased title and no year, and an empty
        // name gives no query.
        assertEquals(MetaQuery("show", null, MetaKind.Show), MetaQuery.of("Show.S02E01.mkv", null))
        assertNull(MetaQuery.of("", null))
    }

    companion object {
        /**
         * Created once, so every test in this class and in MetaComposablesTest uses the same
         * server and the same request count.
         */
        val server = StandInMetadata()
    }
}
