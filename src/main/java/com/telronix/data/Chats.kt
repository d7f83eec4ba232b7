package com.telronix.data

import com.telronix.i18n.L
import com.telronix.platform.Background
import dev.g000sha256.tdl.dto.Chat
import dev.g000sha256.tdl.dto.ChatTypeBasicGroup
import dev.g000sha256.tdl.dto.ChatTypeSupergroup
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** What sort of chat it is. */
enum class ChatKind { Person, Group, Channel }

/** The signed-in account. */
data class Account(val id: Long)

/** One chat of the user's chat list, as the lists show it. */
data class ChatSummary(
    val id: Long,
    val title: String,
    val kind: ChatKind = ChatKind.Group,
    val photoThumbnail: ByteArray? = null,
    val photoFileId: Int = 0,
    val archived: Boolean = false,
    val muted: Boolean = false,
    val unreadCount: Int = 0,
    val folders: Set<Int> = emptySet(),
) : java.io.Serializable {
    companion object {
        fun of(chat: Chat, archived: Boolean = false, folders: Set<Int> = emptySet()) = ChatSummary(
            id = chat.id,
            title = chat.title,
            kind = when (val type = chat.type) {
                is ChatTypeSupergroup -> if (type.isChannel) ChatKind.Channel else ChatKind.Group
                is ChatTypeBasicGroup -> ChatKind.Group
                else -> ChatKind.Person
            },
            photoThumbnail = chat.photo?.minithumbnail?.data,
            photoFileId = chat.photo?.small?.id ?: 0,
            archived = archived,
            muted = !chat.notificationSettings.useDefaultMuteFor && chat.notificationSettings.muteFor > 0,
            unreadCount = chat.unreadCount,
            folders = folders,
        ).also { CopyHandoff.titles[it.id] = it.title }
    }
}

/** What an avatar needs of a chat. */
data class ChatBrief(
    val id: Long,
    val title: String?,
    val kind: ChatKind,
    val miniThumbnail: ByteArray? = null,
    val photoFileId: Int = 0,
) {
    companion object {
        fun of(chat: ChatSummary) = ChatBrief(chat.id, chat.title, chat.kind, chat.photoThumbnail, chat.photoFileId)
    }
}

/** How the user answered "which chats?": picked ones, all of them, or not yet. */
enum class AddedMode { Picked, All, Unanswered }

data class AddedChat(val id: Long, val title: String)

data class AddedChoice(val mode: AddedMode = AddedMode.Unanswered, val chats: List<AddedChat> = emptyList())

/** The user's chat choice, kept from the settings. */
object AddedChats {
    private val choiceState = MutableStateFlow(AddedChoice())
    private val loadedState = MutableStateFlow(false)
    private val idsState = MutableStateFlow<Set<Long>?>(null)

    val choice: StateFlow<AddedChoice> = choiceState.asStateFlow()
    val loaded: StateFlow<Boolean> = loadedState.asStateFlow()

    /** The picked chats, or null when every chat counts. */
    val ids: StateFlow<Set<Long>?> = idsState.asStateFlow()

    private var store: SettingsStore? = null
    private var following: Job? = null

    /** Follows [settings]' choice (a new store replaces the one before). */
    fun start(settings: SettingsStore) {
        if (store === settings) return
        store = settings
        following?.cancel()
        following = Background.scope.launch {
            settings.addedChats.collect { choice ->
                choiceState.value = choice
                idsState.value = if (choice.mode == AddedMode.Picked) choice.chats.mapTo(HashSet()) { it.id } else null
                loadedState.value = true
            }
        }
    }

    /** The picked chat ids once the choice has loaded; null means all chats. */
    suspend fun awaitReady(): Set<Long>? {
        loaded.first { it }
        return ids.value
    }

    fun <T> filter(items: List<T>, ids: Set<Long>?, chatOf: (T) -> Long): List<T> =
        if (ids == null) items else items.filter { chatOf(it) in ids }
}

/** The kids lock: when it is on, only the chats it allows are shown anywhere. */
object ChatGate {
    private val allowedState = MutableStateFlow<Set<Long>?>(null)
    private val ready = MutableStateFlow(false)

    /** The chats the kids lock allows, or null when the lock is off. */
    val allowed: StateFlow<Set<Long>?> = allowedState.asStateFlow()

    /** The chats that may be browsed: the same set as [allowed]. */
    val browsing: StateFlow<Set<Long>?> get() = allowed

    private var store: SettingsStore? = null
    private var following: Job? = null

    fun start(settings: SettingsStore) {
        if (store === settings) return
        store = settings
        following?.cancel()
        following = Background.scope.launch {
            settings.kidsChats.collect {
                allowedState.value = it
                ready.value = true
            }
        }
    }

    suspend fun awaitReady(): Set<Long>? {
        ready.first { it }
        return allowed.value
    }
}

object KidsLock {
    fun allows(allowed: Set<Long>?, chatId: Long): Boolean = allowed == null || chatId in allowed

    fun chats(list: List<ChatSummary>, allowed: Set<Long>?): List<ChatSummary> =
        if (allowed == null) list else list.filter { it.id in allowed }
}

/** Whether the first-run chat picker must show. */
object ChatsGate {
    enum class Move {
        /** Not known yet. */
        None,

        /** The picker must show, as a required step. */
        Pick,

        /** No picker: the choice exists, or there is nothing to choose. */
        Pass,
    }

    fun decide(
        mode: AddedMode,
        setupPending: Boolean,
        kidsOn: Boolean,
        picksComplete: Boolean,
        listComplete: Boolean,
        total: Int,
        waitedOut: Boolean,
    ): Move = when {
        mode != AddedMode.Unanswered -> Move.Pass
        setupPending -> Move.None
        // The kids lock already says which chats show.
        kidsOn -> Move.Pass
        // Chats to choose from are there: the picker pages in the rest itself.
        picksComplete && total > 0 -> Move.Pick
        // The whole list, or as much as came in time: nothing to choose from means no picker.
        listComplete || waitedOut -> if (total == 0) Move.Pass else Move.Pick
        else -> Move.None
    }
}

/** Readable words for a failure. */
object Failures {
    val DEFAULT: String get() = L.errorDefault
    val OFFLINE: String get() = L.errorOffline

    fun humanise(t: Throwable): String {
        val message = t.message?.trim().orEmpty()
        floodWaitSeconds(message)?.let { return L.errorFloodWait(it) }
        return when {
            t is TdFailure && t.code == 408 -> L.errorOffline
            message.isEmpty() -> DEFAULT
            else -> message
        }
    }

    /** The wait in seconds from a "too many requests" refusal, or null. */
    fun floodWaitSeconds(message: String?): Int? =
        message?.let { Regex("(?:FLOOD_WAIT_|retry after )(\\d+)").find(it) }?.groupValues?.get(1)?.toIntOrNull()
}
