package com.telronix.online

import androidx.compose.material3.Text
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import com.telronix.data.MediaItem
import com.telronix.data.SettingsStore
import com.telronix.ui.online.rememberMatched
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

    private val dir = Files.createTempDirectory("telronix-meta").toFile()
    private val server = OnlineMetadataTest.server

    @After
    fun forget() {
        OnlineMetadata.current = null
    }

    @Test
    fun anEpisodeTileFindsItsShowEpisodeAndSeason() {
        OnlineMetadata.current = OnlineMetadata(SettingsStore(File(dir, "settings.properties")), true, null, server.base, server.images, File(dir, "metadata"))
        val item = MediaItem("7:3", 7, 3, "Show", fileName = "Show.S01E03.mkv")
        compose.setContent {
            val matched = rememberMatched(item)
            val episodes = rememberSeasonEpisodes(matched?.info, 1)
            Text(EpisodeNames.listed(1, 3, episodes)?.name ?: "none")
            Text("${episodes?.size ?: 0} episodes")
        }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Third Time")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("24 episodes")).fetchSemanticsNodes().isNotEmpty() }
    }
}
