package com.telronix.ui.browse

import com.telronix.data.ChatGate
import com.telronix.data.ChatKind
import com.telronix.data.ChatRepository
import com.telronix.data.ChatSummary
import com.telronix.data.Failures
import com.telronix.data.KidsLock
import com.telronix.data.LinkRules
import com.telronix.data.PostOpen
import com.telronix.data.Td
import com.telronix.data.TelegramLinkActions
import com.telronix.data.TgLink
import com.telronix.i18n.L
import com.telronix.ui.components.SlowAnswer
import dev.g000sha256.tdl.TdlClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Whether chats may be joined, checked by [LinkRules] once [ChatGate] is ready.
 */
suspend fun mayJoinChats(): Boolean = LinkRules.mayJoin(ChatGate.awaitReady())

/**
 * Drives one tapped Telegram link from open to landing, whatever the link turned out to be.
 */
class LinkFlow(
    private val scope: CoroutineScope,
    private val onPlay: (PostOpen.Play) -> Unit,
    private val onOpenChat: (ChatSummary) -> Unit,
    private val say: (String) -> Unit,
    private val onOpenExternal: (String) -> Unit = {},
) {
    private val _step = MutableStateFlow<LinkStep?>(null)
    val step: StateFlow<LinkStep?> = _step.asStateFlow()

    private var job: Job? = null

    fun open(link: TgLink) {
        // Cancelling the earlier open keeps its result from overwriting the step for this newer
        // link.
        job?.cancel()
        _step.value = LinkStep.Opening(link)
        job = scope.launch {
            var answered = false
            val answer = try {
                withTimeoutOrNull(TIMEOUT_MS) {
                    // Waiting for a session counts against the same 25-second ceiling; getting
                    // none is reported as offline.
                    val session = Td.awaitConnectedSessionOrNull() ?: return@withTimeoutOrNull LinkStep.Failed(Failures.OFFLINE)
                    resolve(TelegramLinkActions(session.client), session.client, link).also { answered = true }
                }
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled open, from a newer open() or dismiss(), ends
                // without writing any step.
                throw e
            } catch (e: Exception) {
                LinkStep.Failed(Failures.humanise(e))
            }
            _step.value = if (answered) answer else answer ?: LinkStep.Failed(SlowAnswer.MESSAGE)
        }
    }

    private suspend fun resolve(
        actions: TelegramLinkActions,
        td: TdlClient,
        link: TgLink,
    ): LinkStep? {
        return when (link) {
            is TgLink.Invite -> {
                val preview = actions.previewInvite(link).getOrElse { return LinkStep.Failed(it.message ?: Failures.DEFAULT) }
                // Only chats we already belong to are looked up; any other invite lands on its
                // preview.
                val known = if (preview.alreadyMember) ChatRepository(td).summary(preview.chatId) else null
                // A chat we are already in is still subject to the kids' lock.
                val summary = known ?: return LinkStep.Invite(preview)
                // A locked chat falls back to the invite preview instead of opening.
                if (!KidsLock.allows(ChatGate.awaitReady(), summary.id)) return LinkStep.Invite(preview)
                onOpenChat(summary)
                say(L.linkAlreadyMember)
                null
            }
            is TgLink.Public -> {
                val repository = ChatRepository(td)
                val chat = repository.findByUsername(link.username) ?: return LinkStep.Failed(L.linkNobody(link.username))
                if (!KidsLock.allows(ChatGate.awaitReady(), chat.id)) return LinkStep.Failed(L.linkKidsLock)

                // Only a joinable chat is offered for joining; anything else opens directly.
                val info = repository.chatInfo(chat.id)
                // A chat with no info is treated as not joinable and opened directly.
                if (info == null || !info.canJoin) {
                    onOpenChat(chat)
                    return null
                }
                LinkStep.Public(info)
            }
            is TgLink.Post -> when (val open = actions.openPost(link)) {
                is PostOpen.Play -> {
                    onPlay(open)
                    null
                }
                is PostOpen.OpenChat -> {
                    onOpenChat(open.chat)
                    open.note?.let(say)
                    null
                }
                is PostOpen.Refused -> LinkStep.Failed(open.reason)
            }
        }
    }

    /**
     * Hands the shown invite or public chat link to the outside opener and clears the step.
     */
    fun openInTelegram() {
        val url = when (val shown = _step.value) {
            is LinkStep.Invite -> shown.preview.link.url
            is LinkStep.Public -> shown.info.link ?: return
            else -> return
        }
        // Cleared before handing off, so the step is gone when the outside opener takes over.
        _step.value = null
        onOpenExternal(url)
    }

    /** Joins the shown invite's chat, where the kids lock lets chats be joined, and opens it. */
    fun join() {
        val shown = _step.value as? LinkStep.Invite ?: return
        job?.cancel()
        _step.value = LinkStep.Opening(shown.preview.link)
        job = scope.launch {
            val allowed = mayJoinChats()
            val session = if (allowed) Td.awaitConnectedSessionOrNull() else null
            _step.value = when {
                !allowed -> LinkStep.Failed(L.linkKidsLock)
                session == null -> LinkStep.Failed(Failures.OFFLINE)
                else -> TelegramLinkActions(session.client).join(shown.preview.link).fold({ onOpenChat(it); null }, { LinkStep.Failed(Failures.humanise(it)) })
            }
        }
    }

    /** Opens the shown public chat without joining it. */
    fun look() {
        val landing = _step.value as? LinkStep.Public ?: return
        _step.value = null
        onOpenChat(landing.info.summary)
    }

    fun play(ask: LinkRequests.PlayAsk) {
        // Not stored in job, so dismiss() and a later open() leave this running.
        scope.launch {
            // The kids' lock applies to the item's chat as well.
            if (!KidsLock.allows(ChatGate.awaitReady(), ask.item.chatId)) {
                say(L.linkKidsLock)
                return@launch
            }

            // Without a title, try a quick lookup of the chat; a failed lookup only leaves
            // the item without a chat.
            val summary = if (ask.chatTitle.isBlank()) {
                // Waits at most three seconds; a missing session or failed lookup gives a null
                // summary.
                Td.awaitConnectedSessionOrNull(QUICK_MS)?.let {
                    runCatching { ChatRepository(it.client).summary(ask.item.chatId) }.getOrNull()
                }
            } else {
                null
            }
            // The looked-up summary wins; otherwise a non-blank title builds one, and with neither
            // the item plays with no chat.
            onPlay(PostOpen.Play(ask.item, summary ?: ask.chatTitle.takeIf { it.isNotBlank() }?.let { titled(ask.item.chatId, it) }, 0))
        }
    }

    /**
     * A chat summary built from an id and a title alone.
     */
    private fun titled(chatId: Long, title: String): ChatSummary = ChatSummary(
        chatId,
        title,
        ChatKind.Channel,
        null,
        0,
    )

    /**
     * Cancels any pending open and clears the shown step.
     */
    fun dismiss() {
        job?.cancel()
        _step.value = null
    }

    private companion object {
        /** How long playing waits for a connected session before skipping the chat lookup. */
        const val QUICK_MS = 3_000L

        /** The ceiling for resolving a link. */
        const val TIMEOUT_MS = 25_000L
    }
}
