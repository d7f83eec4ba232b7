/*
 * Composes the online composables against the StandInMetadata server that OnlineMetadataTest keeps
 * in its companion object. Before composing, each test installs an OnlineMetadata client as
 * OnlineMetadata.current, and the After hook clears it so no client leaks into later tests.
 * Results arrive asynchronously, so each check polls the semantics tree for the expected text for
 * up to ten seconds. One test follows an episode file to its show, its season's episode list and
 * its episode name. The other follows a film file to its facts line, people line, score and
 * trailer.
 */
package com.telronix.online

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.performClick
import com.telronix.ui.online.MetaScoresRow
import com.telronix.ui.online.TrailerQr
import com.telronix.ui.online.metaFactsLine
import com.telronix.ui.online.metaPeopleLine
import com.telronix.ui.online.rememberMetaExtras
import com.telronix.ui.online.rememberTrailerLauncher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import com.telronix.data.MediaItem
import com.telronix.data.SettingsStore
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.telronix.ui.online.rememberMatched
import com.telronix.ui.online.rememberMetaState
import com.telronix.ui.online.rememberSeasonEpisodes
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Rule
import org.junit.Test

/** The online composables over the metadata stand-in: a video's match and its season's episodes. */
class MetaComposablesTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * A fresh temporary directory for each test instance holds the settings file and the metadata
     * folder.
     */
    private val dir = Files.createTempDirectory("telronix-meta").toFile()
    private val server = OnlineMetadataTest.server

    @After
    fun forget() {
        OnlineMetadata.current = null
    }

    @Test
    fun anEpisodeTileFindsItsShowEpisodeAndSeason() {
        // The client is enabled and reads from the shared server's base and image addresses.
        OnlineMetadata.current = OnlineMetadata(SettingsStore(File(dir, "settings.properties")), true, null, server.base, server.images, File(dir, "metadata"))
        // The file name carries season 1 and episode 3, and those are the numbers the composables
        // below ask for.
        val item = MediaItem("7:3", 7, 3, "Show", fileName = "Show.S01E03.mkv")
        var again by mutableStateOf(false)
        compose.setContent {
            val matched = rememberMatched(item)
            // Until the video is matched, matched is null, and the episode list stays null as
            // well.
            val episodes = rememberSeasonEpisodes(matched?.info, 1)
            // Episode 3 of season 1 is expected to be named "Third Time" once the list has loaded.
            Text(EpisodeNames.listed(1, 3, episodes)?.name ?: "none")
            Text("${episodes?.size ?: 0} episodes")
            // Opened again with its season at hand, the video still matches, now with its episode.
            if (again) Text("again: " + rememberMetaState(item).value?.episode?.name)
        }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Third Time")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("24 episodes")).fetchSemanticsNodes().isNotEmpty() }
        // Flipping this state adds rememberMetaState to a composition that has already run, which
        // checks the match again after the season has been loaded.
        again = true
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("again: Third Time")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aFilmsFactsScoresPeopleAndTrailerShow() {
        OnlineMetadata.current = OnlineMetadata(SettingsStore(File(dir, "settings.properties")), true, null, server.base, server.images, File(dir, "metadata"))
        val en = com.telronix.i18n.Translator.english
        compose.setContent {
            CompositionLocalProvider(LocalUriHandler provides object : UriHandler {
                // Opening any link throws here. After the trailer click, the test expects the text
                // that TrailerQr shows for an unopened trailer.
                override fun openUri(uri: String) = error("no browser")
            }) {
                // The duration is 95 × 60 = 5700 seconds, which the facts line shows as "1 h 35
                // min".
                val meta = rememberMatched(MediaItem("8:1", 8, 1, "Film", fileName = "Film.2019.mkv", durationSec = 95 * 60))?.info
                val extras = rememberMetaExtras(meta)
                val trailers = rememberTrailerLauncher()
                Column {
                    Text(extras?.let { metaFactsLine(it, en, runtime = true, seasons = true) } ?: "no facts")
                    Text(extras?.let { metaPeopleLine(it, en) } ?: "no people")
                    extras?.let { MetaScoresRow(it, maxLines = 1) }
                    extras?.trailer?.let { t -> Text("trailer", Modifier.clickable { trailers.open(t) }) }
                    trailers.unopened?.let { TrailerQr(it) }
                }
            }
        }
        // The facts line joins genre, rating and runtime with double-spaced dots.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Drama  ·  PG-13  ·  1 h 35 min")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Directed by Dee Park  ·  Starring Ada Lane, Bo Kim")).assertExists()
        compose.onNode(hasText("TMDB 7.4/10")).assertExists()
        compose.onNode(hasText("trailer")).performClick()
        // The trailer goes unopened, so the QR view with its phone hint must appear within five
        // seconds.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(en.metaTrailerOnPhone)).fetchSemanticsNodes().isNotEmpty() }
    }
}
