package com.telronix.data

/** When a video counts as watched. */
object Watching {
    /** Watched when listed as watched, or played nearly to its end. */
    fun counts(listed: Boolean, point: WatchPoint?): Boolean = listed || (point?.fraction ?: 0f) >= DONE

    private const val DONE = 0.92f
}

/** Marking a whole season or show watched or unwatched. */
object ShowMarks {
    enum class Scope { Season, Show }

    /** One mark: which [episodes] it changes, and how. */
    data class Choice(val scope: Scope, val watched: Boolean, val count: Int, val season: Int?, val episodes: List<SeriesEpisode>)

    /** The marks that change something: for [season] when given, then for the show. */
    fun choices(series: Series, season: SeriesSeason?, finished: (SeriesEpisode) -> Boolean): List<Choice> {
        fun marks(scope: Scope, number: Int?, episodes: List<SeriesEpisode>): List<Choice> {
            val (done, open) = episodes.partition(finished)
            return listOfNotNull(
                open.takeIf { it.isNotEmpty() }?.let { Choice(scope, true, it.size, number, it) },
                done.takeIf { it.isNotEmpty() }?.let { Choice(scope, false, it.size, number, it) },
            )
        }
        val forSeason = season?.let { marks(Scope.Season, it.number, it.episodes) }.orEmpty()
        return forSeason + if (series.seasons.size > 1 || season == null) marks(Scope.Show, null, series.episodes) else emptyList()
    }
}

/** Carrying out a mark. */
object ShowEdits {
    /** Marks [choice]'s episodes ([pick] chooses the copy to mark watched); returns how many changed. */
    suspend fun apply(
        settings: SettingsStore,
        watched: WatchedStore,
        choice: ShowMarks.Choice,
        chatTitle: String,
        now: Long,
        pick: (SeriesEpisode) -> MediaItem,
    ): Int {
        for (episode in choice.episodes) {
            if (choice.watched) watched.markWatched(pick(episode), now)
            else episode.copies.forEach { watched.markUnwatched(it) }
        }
        return choice.episodes.size
    }
}

/** Downloading a season's episodes, or its unwatched ones. */
object SeasonDownload {
    enum class Which { All, Unwatched }

    data class State(val wanted: Int, val downloaded: Int, val queued: Int) {
        val done: Boolean get() = wanted > 0 && downloaded >= wanted
    }

    /** The copy of each wanted episode that isn't [held] yet. */
    fun copies(
        series: Series,
        season: SeriesSeason,
        which: Which,
        finished: (MediaItem) -> Boolean,
        fraction: (MediaItem) -> Float,
        held: (MediaItem) -> Boolean,
    ): List<MediaItem> = wanted(season, which, finished)
        .filter { ep -> ep.copies.none(held) }
        .map { SeriesShelf.pick(it, finished, fraction, SeriesShelf.progress(series, finished, fraction).like) }

    fun state(
        series: Series,
        season: SeriesSeason,
        which: Which,
        finished: (MediaItem) -> Boolean,
        fraction: (MediaItem) -> Float,
        downloaded: (MediaItem) -> Boolean,
        queued: (MediaItem) -> Boolean,
    ): State {
        val episodes = wanted(season, which, finished)
        return State(episodes.size, episodes.count { it.copies.any(downloaded) }, episodes.count { it.copies.any(queued) })
    }

    private fun wanted(season: SeriesSeason, which: Which, finished: (MediaItem) -> Boolean) =
        if (which == Which.All) season.episodes else season.episodes.filterNot { it.watched(finished) }
}

/** A lesson of a course: "Lesson 3", "Lecture 03", "Part 2". */
data class Lesson(val code: String, val course: String)

object LessonSteps {
    private val STEP = Regex("(?i)\\b(lesson|lecture|lektion|урок|class|module|step)[ ._-]*(\\d{1,3})\\b")

    fun lessonOf(item: MediaItem): Lesson? {
        val name = item.nameForParsing.substringBeforeLast('.')
        val m = STEP.find(name) ?: return null
        val number = m.groupValues[2].trimStart('0').ifEmpty { "0" }
        return Lesson("${m.groupValues[1].lowercase().replaceFirstChar { it.uppercase() }} $number", name.substring(0, m.range.first).trim(' ', '-', '_', '.'))
    }
}

/** How far a course (lessons in a chat) is watched, and what plays next. */
data class CourseProgress(
    val course: String,
    val finished: Boolean,
    val watched: Int,
    val total: Int,
    val next: MediaItem?,
    val nextCode: String?,
    val nextStarted: Boolean,
) {
    companion object {
        fun of(items: List<MediaItem>, finished: (MediaItem) -> Boolean, point: (MediaItem) -> WatchPoint?): CourseProgress {
            val ordered = items.sortedBy { LessonSteps.lessonOf(it)?.code?.filter(Char::isDigit)?.toIntOrNull() ?: Int.MAX_VALUE }
            val next = ordered.firstOrNull { !Watching.counts(finished(it), point(it)) }
            val watched = ordered.count { Watching.counts(finished(it), point(it)) }
            return CourseProgress(
                course = ordered.firstNotNullOfOrNull { LessonSteps.lessonOf(it)?.course?.takeIf(String::isNotBlank) }.orEmpty(),
                finished = ordered.isNotEmpty() && next == null,
                watched = watched,
                total = ordered.size,
                next = next,
                nextCode = next?.let { LessonSteps.lessonOf(it)?.code },
                nextStarted = next?.let { (point(it)?.fraction ?: 0f) > 0f } ?: false,
            )
        }
    }
}

/** Finding the show an episode belongs to. */
object EpisodeGuide {
    /** [item]'s show among [known]: every known episode of its title in its chat. */
    fun seriesOf(item: MediaItem, known: List<MediaItem>): Series {
        val key = NewEpisodes.showKey(item) ?: item.id
        return Series.of(key, listOf(item) + known.filter { it.chatId == item.chatId && NewEpisodes.showKey(it) == key })
    }
}

/** What plays when a video ends. */
object UpNext {
    /** The episode after [item]'s in [series]; null at the show's end or when [item] isn't one of its episodes. */
    fun nextEpisode(series: Series, item: MediaItem): SeriesEpisode? {
        val at = series.episodes.indexOfFirst { ep -> ep.copies.any { it.id == item.id } }
        return if (at < 0) null else series.episodes.getOrNull(at + 1)
    }

    /** What follows [item]: the next in [queue] when it is queued, else with [autoplay] the show's [nextEpisode]; null ends playback. */
    fun after(item: MediaItem, queue: List<MediaItem>, nextEpisode: MediaItem?, autoplay: Boolean): MediaItem? {
        val queued = queue.indexOfFirst { it.id == item.id }
        return if (queued >= 0) queue.getOrNull(queued + 1) else nextEpisode?.takeIf { autoplay }
    }

    /** The episode before [item]'s in [series]; null at the show's start or when [item] isn't one of its episodes. */
    fun previousEpisode(series: Series, item: MediaItem): SeriesEpisode? {
        val at = series.episodes.indexOfFirst { ep -> ep.copies.any { it.id == item.id } }
        return if (at < 1) null else series.episodes[at - 1]
    }

    /** What comes before [item]: the one before it in [queue] when it is queued, else [previousEpisode]. */
    fun before(item: MediaItem, queue: List<MediaItem>, previousEpisode: MediaItem?): MediaItem? {
        val queued = queue.indexOfFirst { it.id == item.id }
        return if (queued >= 0) queue.getOrNull(queued - 1) else previousEpisode
    }
}
