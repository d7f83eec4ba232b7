package com.telronix.data

import dev.g000sha256.tdl.TdlClient
import dev.g000sha256.tdl.TdlResult
import dev.g000sha256.tdl.dto.SearchMessagesFilterVideo

/** How many videos a chat holds, once counted. */
sealed interface ChatCount {
    data class Known(val videos: Int) : ChatCount

    /** The count failed; "count again" asks once more. */
    data object Unknown : ChatCount
}

/** The service's answer to a count. */
sealed interface CountAnswer {
    data class Counted(val videos: Int) : CountAnswer
    data class Failed(val error: String?) : CountAnswer
}

/** Asks the service how many videos a chat has. */
interface ChatCountCalls {
    suspend fun videoCount(chatId: Long, localOnly: Boolean): CountAnswer
}

object ChatVideoCount {
    /** The count from what the device knows, else from the service; throws when it fails. */
    suspend fun of(calls: ChatCountCalls, chatId: Long): ChatCount {
        val local = calls.videoCount(chatId, localOnly = true)
        if (local is CountAnswer.Counted && local.videos >= 0) return ChatCount.Known(local.videos)
        return when (val remote = calls.videoCount(chatId, localOnly = false)) {
            is CountAnswer.Counted -> ChatCount.Known(remote.videos.coerceAtLeast(0))
            is CountAnswer.Failed -> throw IllegalStateException(remote.error ?: "count failed")
        }
    }

    fun calls(client: TdlClient): ChatCountCalls = object : ChatCountCalls {
        override suspend fun videoCount(chatId: Long, localOnly: Boolean): CountAnswer =
            when (val r = client.getChatMessageCount(chatId, null, SearchMessagesFilterVideo(), localOnly)) {
                is TdlResult.Success -> CountAnswer.Counted(r.result.count)
                is TdlResult.Failure -> CountAnswer.Failed(r.message)
            }
    }
}

/** What to recommend in the chat picker, from the counts that came back. */
object ChatSuggestions {
    /** Chats with at least this many videos are worth recommending. */
    const val BAR = 20

    /** At most this many recommendations. */
    const val MAX = 5

    /** From this many videos a count reads "many". */
    const val MANY = 1_000

    sealed interface CountShape {
        data object Counting : CountShape
        data class Exact(val videos: Int) : CountShape
        data object Many : CountShape
        data object Unknown : CountShape
    }

    data class Recommendation(val ids: List<Long>, val belowBar: Boolean)

    fun shape(count: ChatCount?): CountShape = when (count) {
        null -> CountShape.Counting
        ChatCount.Unknown -> CountShape.Unknown
        is ChatCount.Known -> if (count.videos >= MANY) CountShape.Many else CountShape.Exact(count.videos)
    }

    /** The chats with most videos; when none reaches [BAR], the best few below it. */
    fun recommend(counted: List<Pair<Long, Int>>): Recommendation {
        val best = counted.filter { it.second > 0 }.sortedByDescending { it.second }
        val above = best.filter { it.second >= BAR }
        return if (above.isNotEmpty()) Recommendation(above.take(MAX).map { it.first }, belowBar = false)
        else Recommendation(best.take(MAX).map { it.first }, belowBar = best.isNotEmpty())
    }
}

/** The chat picker's rules: its rows, bands, scopes and ticks. */
object ChatPicking {
    /** How many chats at the top of the list are counted first. */
    const val HEAD_START = 12

    enum class Scope { All, Channels, Groups, People, Archived }

    enum class Band { Saved, Recommended, Starred, Chats, Archived, Gone }

    data class Row(
        val id: Long,
        val title: String,
        val band: Band,
        val starred: Boolean = false,
        val chat: ChatSummary? = null,
    ) {
        /** Its place came from the counts (a recommendation), so counting again may move it. */
        fun shaped(): Boolean = band == Band.Recommended
    }

    sealed interface Item {
        val band: Band

        data class Chat(val row: Row) : Item {
            override val band: Band get() = row.band
        }

        data class Folded(override val band: Band, val count: Int) : Item
    }

    data class Total(val chats: Int, val counted: Int, val whole: Boolean, val videos: Int)

    fun inScope(chat: ChatSummary, scope: Scope): Boolean = when (scope) {
        Scope.All -> true
        Scope.Channels -> chat.kind == ChatKind.Channel
        Scope.Groups -> chat.kind == ChatKind.Group
        Scope.People -> chat.kind == ChatKind.Person
        Scope.Archived -> chat.archived
    }

    /**
     * The picker's rows in band order. Saved picks missing from the list (and ticks on chats that
     * aren't in it, [strays]) show as gone, but only once the list is complete.
     */
    fun rows(
        chats: List<ChatSummary>,
        strays: Set<Long>,
        saved: List<AddedChat>,
        starred: Set<Long>,
        recommended: List<Long>,
        query: String,
        scope: Scope,
        listComplete: Boolean,
    ): List<Row> {
        val needle = query.trim()
        fun matches(title: String) = needle.isEmpty() || title.contains(needle, ignoreCase = true)
        val savedIds = saved.mapTo(HashSet()) { it.id }
        val live = chats.filter { inScope(it, scope) && matches(it.title) }.map { chat ->
            val band = when {
                chat.id in savedIds -> Band.Saved
                chat.id in recommended -> Band.Recommended
                chat.id in starred -> Band.Starred
                chat.archived -> Band.Archived
                else -> Band.Chats
            }
            Row(chat.id, chat.title, band, chat.id in starred, chat)
        }
        val known = chats.mapTo(HashSet()) { it.id }
        val gone = if (!listComplete || scope != Scope.All) emptyList() else {
            val titles = saved.associate { it.id to it.title }
            (saved.map { it.id } + strays).distinct().filter { it !in known && matches(titles[it].orEmpty()) }
                .map { Row(it, titles[it].orEmpty(), Band.Gone, it in starred) }
        }
        val byRecommendation = recommended.withIndex().associate { it.value to it.index }
        return (live + gone).sortedWith(
            compareBy<Row> { it.band.ordinal }.thenBy { if (it.band == Band.Recommended) byRecommendation[it.id] ?: 0 else 0 },
        )
    }

    /** The chats that can be ticked among [rows]. */
    fun visible(rows: List<Row>): Set<Long> = rows.filter { it.band != Band.Gone }.mapTo(LinkedHashSet()) { it.id }

    fun total(ticked: Set<Long>, counted: Map<Long, ChatCount>): Total {
        val answers = ticked.mapNotNull { counted[it] }
        return Total(
            chats = ticked.size,
            counted = answers.size,
            whole = answers.size == ticked.size,
            videos = answers.sumOf { (it as? ChatCount.Known)?.videos ?: 0 },
        )
    }

    /** The chats counted first: the top of the list, archived ones last. */
    fun headStart(chats: List<ChatSummary>): List<Long> =
        chats.sortedBy { it.archived }.take(HEAD_START).map { it.id }

    /** The chats with a known count, with that count. */
    fun counted(chats: List<ChatSummary>, counted: Map<Long, ChatCount>): List<Pair<Long, Int>> =
        chats.mapNotNull { chat -> (counted[chat.id] as? ChatCount.Known)?.let { chat.id to it.videos } }

    fun toggle(ticked: Set<Long>, id: Long): Set<Long> = if (id in ticked) ticked - id else ticked + id

    fun selectAll(ticked: Set<Long>, visible: Set<Long>): Set<Long> = ticked + visible

    fun clear(ticked: Set<Long>, visible: Set<Long>): Set<Long> = ticked - visible

    /** The rows of [band] that fold away: unticked chats found to hold no videos. */
    fun foldedIn(rows: List<Row>, counted: Map<Long, ChatCount>, ticked: Set<Long>, band: Band): List<Row> =
        rows.filter { it.band == band && it.id !in ticked && (counted[it.id] as? ChatCount.Known)?.videos == 0 }
}
