package com.telronix.data

import com.telronix.platform.Background
import com.telronix.platform.Logger
import dev.g000sha256.tdl.TdlClient
import dev.g000sha256.tdl.TdlResult
import dev.g000sha256.tdl.dto.AuthenticationCodeType
import dev.g000sha256.tdl.dto.AuthenticationCodeTypeCall
import dev.g000sha256.tdl.dto.AuthenticationCodeTypeFirebaseAndroid
import dev.g000sha256.tdl.dto.AuthenticationCodeTypeFirebaseIos
import dev.g000sha256.tdl.dto.AuthenticationCodeTypeFlashCall
import dev.g000sha256.tdl.dto.AuthenticationCodeTypeFragment
import dev.g000sha256.tdl.dto.AuthenticationCodeTypeMissedCall
import dev.g000sha256.tdl.dto.AuthenticationCodeTypeSms
import dev.g000sha256.tdl.dto.AuthenticationCodeTypeSmsPhrase
import dev.g000sha256.tdl.dto.AuthenticationCodeTypeSmsWord
import dev.g000sha256.tdl.dto.AuthenticationCodeTypeTelegramMessage
import dev.g000sha256.tdl.dto.AuthorizationState
import dev.g000sha256.tdl.dto.AuthorizationStateClosed
import dev.g000sha256.tdl.dto.AuthorizationStateReady
import dev.g000sha256.tdl.dto.AuthorizationStateWaitCode
import dev.g000sha256.tdl.dto.AuthorizationStateWaitEmailAddress
import dev.g000sha256.tdl.dto.AuthorizationStateWaitEmailCode
import dev.g000sha256.tdl.dto.AuthorizationStateWaitOtherDeviceConfirmation
import dev.g000sha256.tdl.dto.AuthorizationStateWaitPassword
import dev.g000sha256.tdl.dto.AuthorizationStateWaitPhoneNumber
import dev.g000sha256.tdl.dto.AuthorizationStateWaitPremiumPurchase
import dev.g000sha256.tdl.dto.AuthorizationStateWaitRegistration
import dev.g000sha256.tdl.dto.AuthorizationStateWaitTdlibParameters
import dev.g000sha256.tdl.dto.ConnectionState
import dev.g000sha256.tdl.dto.ConnectionStateConnecting
import dev.g000sha256.tdl.dto.ConnectionStateConnectingToProxy
import dev.g000sha256.tdl.dto.ConnectionStateReady
import dev.g000sha256.tdl.dto.ConnectionStateUpdating
import dev.g000sha256.tdl.dto.ConnectionStateWaitingForNetwork
import dev.g000sha256.tdl.dto.Countries
import dev.g000sha256.tdl.dto.NetworkTypeOther
import dev.g000sha256.tdl.dto.PhoneNumberAuthenticationSettings
import dev.g000sha256.tdl.dto.Proxy
import dev.g000sha256.tdl.dto.ProxyTypeHttp
import dev.g000sha256.tdl.dto.ProxyTypeMtproto
import dev.g000sha256.tdl.dto.ProxyTypeSocks5
import dev.g000sha256.tdl.dto.ResendCodeReasonUserRequest
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** A call to the service that it refused; [message] is the service's own word. */
class TdFailure(val code: Int, message: String) : Exception(message)

/** A chat folder of the user's: its id, name and icon name. */
data class ChatFolderEntry(val id: Int, val name: String, val iconName: String)

/** The value of a successful call, or null. */
fun <T> TdlResult<T>.getValueOrNull(): T? = (this as? TdlResult.Success)?.result

/**
 * The one connection to the messaging service: the TDLib client, its sign-in and connection
 * state, and the calls the screens make. TDLib keeps its database and files in the data folder.
 */
object Td {
    /** How long the connection may stay down before sign-in counts as stalled. */
    const val STALL_MS = 8_000L

    /** How long a request may wait for its answer. */
    const val REQUEST_MS = 15_000L

    /** How often a starting client is asked for its state until it is known. */
    private const val SYNC_MS = 1_000L

    private val authState = MutableStateFlow<AuthState>(AuthState.Connecting)
    private val linkState = MutableStateFlow(Link.Starting)
    private val stalled = MutableStateFlow(false)
    private val networkState = MutableStateFlow(NetworkFacts.read())
    private val proxyState = MutableStateFlow(false)
    private val ended = MutableStateFlow(false)
    private val evidence = MutableStateFlow(Evidence.NeverReached)

    val auth: StateFlow<AuthState> = authState.asStateFlow()
    val link: StateFlow<Link> = linkState.asStateFlow()
    val signInStalled: StateFlow<Boolean> = stalled.asStateFlow()
    val network: StateFlow<NetworkFacts> = networkState.asStateFlow()
    val proxyOn: StateFlow<Boolean> = proxyState.asStateFlow()
    val sessionEnded: StateFlow<Boolean> = ended.asStateFlow()
    val lineEvidence: StateFlow<Evidence> = evidence.asStateFlow()

    private val folderState = MutableStateFlow<List<ChatFolderEntry>>(emptyList())

    /** The user's chat folders, as the service last sent them. */
    val folders: StateFlow<List<ChatFolderEntry>> = folderState.asStateFlow()

    /** Signed in and the line is up. */
    val connected: StateFlow<Boolean> = combine(authState, linkState) { auth, link -> auth == AuthState.Ready && link == Link.Ready }
        .stateIn(Background.scope, SharingStarted.Eagerly, false)

    /** A signed-in client; [isCurrent] turns false once it has been replaced. */
    class Session(val client: TdlClient) {
        fun isCurrent(): Boolean = client === current && authState.value == AuthState.Ready
    }

    /** The signed-in, connected client, or null when there is none within [timeoutMs]. */
    suspend fun awaitConnectedSessionOrNull(timeoutMs: Long = REQUEST_MS): Session? =
        withTimeoutOrNull(timeoutMs) { connected.first { it } }?.let { current?.let(::Session) }

    /** The signed-in client, once there is one. */
    suspend fun awaitAuthorizedSession(): Session {
        authState.first { it == AuthState.Ready }
        return Session(client)
    }

    /** The signed-in user's id. */
    suspend fun myId(): Long = call { getMe() }.value().id

    suspend fun localFileAvailability(fileId: Int): LocalFileAvailability {
        val local = call { getFile(fileId) }.value().local
        return when {
            local.isDownloadingCompleted -> LocalFileAvailability.Complete
            local.downloadedSize > 0 -> LocalFileAvailability.Partial
            else -> LocalFileAvailability.None
        }
    }

    /** Keeps [chatId] open, so the service sends its changes, until closed. */
    suspend fun watchChat(chatId: Long): AutoCloseable {
        val client = awaitAuthorizedSession().client
        client.openChat(chatId)
        return AutoCloseable { Background.scope.launch { client.closeChat(chatId) } }
    }

    /** New and deleted videos, from the current client's updates. */
    val videoChanges: Flow<VideoChange> = flow {
        val client = awaitAuthorizedSession().client
        emitAll(merge(
            client.newMessageUpdates.mapNotNull { u -> MediaMapper.videoOf(u.message)?.let { VideoChange.Added(it.chatId, it) } },
            client.deleteMessagesUpdates.filter { it.isPermanent }.flatMapConcat { u -> u.messageIds.map { VideoChange.Removed(u.chatId, it) }.asFlow() },
        ))
    }

    @Volatile
    private var current: TdlClient? = null
    private var settings: SettingsStore? = null
    private var stallWatch: Job? = null

    /** The client, once [start] has made one. */
    val client: TdlClient get() = current ?: error("Td.start was not called")

    /** Connects with [store]'s keys; a client that closes (after a sign-out) is replaced. */
    fun start(store: SettingsStore) {
        if (settings != null) return
        settings = store
        open()
    }

    private fun open() {
        val next = TdlClient.create()
        current = next
        // The collectors subscribe before the first request, so no early update is missed.
        Background.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            next.authorizationStateUpdates.collect { onAuth(next, it.authorizationState) }
            // The library ends a client's flows once it has closed, at times before Closed arrives.
            reopen(next)
        }
        Background.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            next.connectionStateUpdates.collect { onLink(it.state) }
        }
        Background.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            next.chatFoldersUpdates.collect { u ->
                if (next === current) folderState.value = u.chatFolders.map { ChatFolderEntry(it.id, it.name.text.text, it.icon.name) }
            }
        }
        // An update can still be lost while a new client's flows start: ask until the state is known.
        Background.scope.launch {
            while (next === current && authState.value == AuthState.Connecting) {
                syncAuth(next)
                delay(SYNC_MS)
            }
        }
    }

    /** Asks the client for its sign-in state. */
    private suspend fun syncAuth(from: TdlClient) {
        runCatching { call { getAuthorizationState() } }.getOrNull()?.getValueOrNull()?.let { onAuth(from, it) }
    }

    /** A closed client can't be used again: a new one takes its place. */
    @Synchronized
    private fun reopen(closed: TdlClient) {
        if (closed !== current) return
        authState.value = AuthState.Connecting
        open()
    }

    private suspend fun onAuth(from: TdlClient, state: AuthorizationState) {
        if (from !== current) return
        if (state is AuthorizationStateClosed) return reopen(from)
        authState.value = stateOf(state, authState.value)
        if (state is AuthorizationStateReady) { ended.value = false; signingOut = false }
        if (state is AuthorizationStateWaitTdlibParameters) sendParameters(from)
    }

    /** The client the parameters went to; TDLib takes them once per client. */
    private val parametersSent = AtomicReference<TdlClient?>(null)

    private suspend fun sendParameters(client: TdlClient) {
        val store = settings ?: return
        if (parametersSent.getAndSet(client) === client) return
        val home = File(DataHome.dir, "tdlib")
        val refused = runCatching {
            call {
                setTdlibParameters(
                    false, File(home, "db").path, File(home, "files").path, ByteArray(0),
                    true, true, true, false,
                    store.apiId, store.apiHash,
                    Locale.getDefault().language.ifEmpty { "en" },
                    "Desktop", "${System.getProperty("os.name")} ${System.getProperty("os.version")}", "1.0",
                )
            }
        }.fold({ (it as? TdlResult.Failure)?.message }, { it.message.orEmpty() })
        if (refused != null) authState.value = AuthState.Failed(refused)
        // The state that follows may come before a new client's update flow is listening.
        else syncAuth(client)
    }

    /** The screens' state for TDLib's [state]; [was] keeps a phone step the user chose. */
    internal fun stateOf(state: AuthorizationState, was: AuthState): AuthState = when (state) {
        is AuthorizationStateWaitPhoneNumber -> if (was is AuthState.Phone) was else AuthState.ChooseMethod
        is AuthorizationStateWaitOtherDeviceConfirmation -> if (was is AuthState.Phone) was else AuthState.Qr(state.link)
        is AuthorizationStateWaitCode -> state.codeInfo.let {
            AuthState.Code(it.phoneNumber, deliveryOf(it.type), lengthOf(it.type), it.nextType?.let(::deliveryOf), it.timeout)
        }
        is AuthorizationStateWaitPassword -> AuthState.Password(state.passwordHint)
        is AuthorizationStateWaitEmailAddress -> AuthState.EmailAddress()
        is AuthorizationStateWaitEmailCode -> AuthState.EmailCode(state.codeInfo.emailAddressPattern)
        is AuthorizationStateReady -> AuthState.Ready
        is AuthorizationStateWaitRegistration -> AuthState.Failed("This phone number has no account yet.")
        is AuthorizationStateWaitPremiumPurchase -> AuthState.Failed("This account can't sign in here.")
        else -> AuthState.Connecting
    }

    private fun deliveryOf(type: AuthenticationCodeType): CodeDelivery = when (type) {
        is AuthenticationCodeTypeTelegramMessage -> CodeDelivery.TelegramApp
        is AuthenticationCodeTypeSms -> CodeDelivery.Sms
        is AuthenticationCodeTypeCall -> CodeDelivery.Call
        is AuthenticationCodeTypeMissedCall -> CodeDelivery.MissedCall
        is AuthenticationCodeTypeFlashCall -> CodeDelivery.FlashCall
        is AuthenticationCodeTypeFragment -> CodeDelivery.Fragment
        is AuthenticationCodeTypeSmsWord -> CodeDelivery.SmsWord
        is AuthenticationCodeTypeSmsPhrase -> CodeDelivery.SmsPhrase
        is AuthenticationCodeTypeFirebaseAndroid, is AuthenticationCodeTypeFirebaseIos -> CodeDelivery.Firebase
        else -> CodeDelivery.Unknown
    }

    private fun lengthOf(type: AuthenticationCodeType): Int = when (type) {
        is AuthenticationCodeTypeTelegramMessage -> type.length
        is AuthenticationCodeTypeSms -> type.length
        is AuthenticationCodeTypeCall -> type.length
        is AuthenticationCodeTypeMissedCall -> type.length
        is AuthenticationCodeTypeFragment -> type.length
        is AuthenticationCodeTypeFirebaseAndroid -> type.length
        is AuthenticationCodeTypeFirebaseIos -> type.length
        else -> 0
    }

    private fun onLink(state: ConnectionState) {
        linkState.value = when (state) {
            is ConnectionStateWaitingForNetwork -> Link.WaitingForNetwork
            is ConnectionStateConnectingToProxy -> Link.ConnectingToProxy
            is ConnectionStateConnecting -> Link.Connecting
            is ConnectionStateUpdating -> Link.Updating
            is ConnectionStateReady -> Link.Ready
            else -> Link.Starting
        }
        stallWatch?.cancel()
        if (linkState.value == Link.Ready) {
            evidence.value = Evidence.ReachedBefore
            stalled.value = false
        } else {
            stallWatch = Background.scope.launch {
                delay(STALL_MS)
                stalled.value = true
            }
        }
    }

    // ---- sign-in

    /** The user chose to sign in with a phone number (also from the QR step). */
    fun usePhone() {
        val now = authState.value
        if (now == AuthState.ChooseMethod || now is AuthState.Qr) authState.value = AuthState.Phone()
    }

    /** Back from a step to the choice of method. */
    fun chooseAgain() {
        if (authState.value is AuthState.Phone) authState.value = AuthState.ChooseMethod
    }

    suspend fun sendPhone(number: String) = step({
        setAuthenticationPhoneNumber(
            number,
            PhoneNumberAuthenticationSettings(false, false, false, false, false, null, emptyArray()),
        )
    }) { AuthState.Phone(it) }

    suspend fun sendCode(code: String) =
        step({ checkAuthenticationCode(code) }) { e -> (authState.value as? AuthState.Code)?.copy(error = e) }

    suspend fun resendCode() =
        step({ resendAuthenticationCode(ResendCodeReasonUserRequest()) }) { e -> (authState.value as? AuthState.Code)?.copy(error = e) }

    suspend fun sendPassword(password: String) =
        step({ checkAuthenticationPassword(password) }) { e -> (authState.value as? AuthState.Password)?.copy(error = e) }

    /** Asks for a QR link to confirm on a device that is signed in; the service renews it. */
    suspend fun requestQr() = step({ requestQrCodeAuthentication(LongArray(0)) }) { AuthState.Phone(it) }

    /** Signs out of the service; the sign-in steps follow, and the end clears the session's cache with no note of an end elsewhere. */
    suspend fun logOut() {
        signingOut = true
        runCatching { call { logOut() } }
    }

    /** A refused call shows the service's message on the step it came from. */
    private suspend fun step(request: suspend TdlClient.() -> TdlResult<*>, onStep: (String) -> AuthState?) {
        val refused = runCatching { call(request) }.fold({ (it as? TdlResult.Failure)?.message }, { it.message.orEmpty() })
        if (refused != null) onStep(refused)?.let { authState.value = it }
    }

    // ---- session ended elsewhere

    /** A sign-out asked here, until the end it brings is marked. */
    @Volatile
    private var signingOut = false

    fun markSessionEnded() {
        ended.value = !signingOut
        signingOut = false
    }

    /** The video [messageId] of [chatId] as the service has it now, or null when it is gone. */
    suspend fun refreshMedia(chatId: Long, messageId: Long): MediaItem? =
        ChatRepository(awaitAuthorizedSession().client).mediaItem(chatId, messageId)

    /** Drops the files TDLib kept for the account whose session ended. */
    fun dropCache() {
        File(DataHome.dir, "tdlib/files").deleteRecursively()
    }

    // ---- connection

    /** Asks TDLib to reconnect now, and reads the network again. */
    suspend fun retryConnect() {
        networkState.value = NetworkFacts.read()
        runCatching { call { setNetworkType(NetworkTypeOther()) } }
    }

    // ---- countries and numbers

    suspend fun countries(): Countries = call { getCountries() }.value()

    suspend fun guessedCountryCode(): String = call { getCountryCode() }.value().text

    /** The layout of the national part of a number, digits to come shown as '-'. */
    suspend fun formatPhone(dial: String, national: String): String? =
        call { getPhoneNumberInfo(dial + national) }.getValueOrNull()?.formattedPhoneNumber?.ifEmpty { null }

    suspend fun phoneCountry(number: String): String? =
        call { getPhoneNumberInfo(number) }.getValueOrNull()?.country?.countryCode

    // ---- proxies

    suspend fun proxies(): List<ProxyEntry> = call { getProxies() }.value().proxies.map {
        ProxyEntry(it.id, it.proxy.server, it.proxy.port, kindOf(it.proxy), it.isEnabled)
    }.also { list -> proxyState.value = list.any { it.enabled } }

    suspend fun addProxy(server: String, port: Int, kind: String) {
        call { addProxy(Proxy(server, port, typeOf(kind)), false, "") }.value()
    }

    suspend fun enableProxy(id: Int) {
        call { enableProxy(id) }.value()
        proxyState.value = true
    }

    suspend fun disableProxy() {
        call { disableProxy() }.value()
        proxyState.value = false
    }

    suspend fun removeProxy(id: Int) {
        call { removeProxy(id) }.value()
        proxies()
    }

    /** The proxy's round trip in seconds. */
    suspend fun pingProxy(entry: ProxyEntry): Double =
        call { pingProxy(Proxy(entry.server, entry.port, typeOf(entry.kind))) }.value().seconds

    private fun typeOf(kind: String) = when (kind) {
        "HTTP" -> ProxyTypeHttp("", "", false)
        "MTProto" -> ProxyTypeMtproto("")
        else -> ProxyTypeSocks5("", "")
    }

    private fun kindOf(proxy: Proxy): String = when (proxy.type) {
        is ProxyTypeHttp -> "HTTP"
        is ProxyTypeMtproto -> "MTProto"
        else -> "SOCKS5"
    }

    /**
     * One request at a time: with tdl-coroutines 12.0.1, overlapping requests now and then never
     * get their answer, and every later request then waits too.
     */
    private val requests = Mutex()

    /**
     * A request on the current client, made off the caller's thread: a caller that goes away
     * leaves nothing waiting on the client's answers.
     */
    private suspend fun <T> call(request: suspend TdlClient.() -> TdlResult<T>): TdlResult<T> =
        withContext(Dispatchers.IO) {
            requests.withLock {
                withTimeoutOrNull(REQUEST_MS) { client.request() } ?: throw TdFailure(408, "The service didn't answer.")
            }
        }

    /** The value, or the service's refusal as a [TdFailure]. */
    private fun <T> TdlResult<T>.value(): T = when (this) {
        is TdlResult.Success -> result
        is TdlResult.Failure -> throw TdFailure(code, message).also { Logger.i("Td", "refused: $message") }
    }
}
