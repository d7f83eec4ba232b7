/*
 * Wraps a caller's watch-point and finished lookups and passes derived forms of them to the
 * course, series-progress, new-episode, episode-pick and season-download helpers. The public
 * finished test joins the caller's flag with the watch point through Watching.counts, while course
 * uses the raw flag. Most helpers also get a fraction lookup that treats a missing point as 0.
 */
package com.telronix.ui.browse

import com.telronix.data.CourseProgress
import com.telronix.data.MediaItem
import com.telronix.data.NewEpisodes
import com.telronix.data.SeasonDownload
import com.telronix.data.Series
import com.telronix.data.SeriesEpisode
import com.telronix.data.SeriesProgress
import com.telronix.data.SeriesSeason
import com.telronix.data.SeriesShelf
import com.telronix.data.WatchPoint
import com.telronix.data.Watching

class SeriesWatch(
    val point: (MediaItem) -> WatchPoint?,
    finished: (MediaItem) -> Boolean,
    // When a copy was last touched, for judging which episodes are new.
    val touchedAt: (MediaItem) -> Long? = { null },
) {
    // The caller's own finished test; [finished] also weighs the watch point.
    private val onList: (MediaItem) -> Boolean = finished

    val finished: (MediaItem) -> Boolean = { item -> Watching.counts(onList(item), point(item)) }

    fun course(items: List<MediaItem>): CourseProgress = CourseProgress.of(items, onList, point)

    fun progress(series: Series): SeriesProgress =
        SeriesShelf.progress(series, finished) { point(it)?.fraction ?: 0f }

    // An episode is passed as seen once it is finished or has any progress, so a fraction of 0.1
    // counts.
    fun newEpisodes(series: Series): Int =
        NewEpisodes.inSeries(series, { finished(it) || (point(it)?.fraction ?: 0f) > 0f }, touchedAt)

    fun finishedEpisode(episode: SeriesEpisode): Boolean = episode.watched(finished)

    // The point of whichever copy has progressed furthest.
    fun pointOf(episode: SeriesEpisode): WatchPoint? =
        episode.copies.mapNotNull(point).maxByOrNull { it.fraction }

    fun pick(episode: SeriesEpisode, progress: SeriesProgress): MediaItem =
        SeriesShelf.pick(episode, finished, { point(it)?.fraction ?: 0f }, progress.like)

    // Returns a deferred request, and the held test is only supplied when copies is called.
    fun download(series: Series, season: SeriesSeason, which: SeasonDownload.Which) =
        SeasonDownloadRequest { held ->
            SeasonDownload.copies(series, season, which, finished, { point(it)?.fraction ?: 0f }, held)
        }

    fun downloadState(
        series: Series,
        season: SeriesSeason,
        which: SeasonDownload.Which,
        downloaded: (MediaItem) -> Boolean,
        queued: (MediaItem) -> Boolean,
    ) = SeasonDownload.state(series, season, which, finished, { point(it)?.fraction ?: 0f }, downloaded, queued)

    companion object {
        // Has no watch points and treats nothing as finished.
        val None = SeriesWatch({ null }, { false })
    }
}
