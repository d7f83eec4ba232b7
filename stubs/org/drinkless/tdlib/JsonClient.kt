// Stand-in for the messaging service behind TDLib. It takes the place of TDLib's native JSON client
// (same class name and members as org.drinkless.tdlib.JsonClient in tdl-coroutines; test classes come
// first on the class path), so the real TdlClient and the app's data layer run over it. Used by the
// tests and the README's run command; never shipped.
package org.drinkless.tdlib

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * TDLib's JSON interface, answered in-process. Each request goes by its "@type" to [handlers]; the
 * answers (with the request's "@extra" and "@client_id") and the updates (with "@client_id") wait in
 * one queue that [receive] hands out. All state is kept on one worker thread.
 *
 * Sign-in: the code is printed on standard output. The library folder (system property
 * `telronix.library`, else `TELRONIX_LIBRARY`) may hold `.password` (first line: the account's
 * two-step password) and `.password-hint`; a file `confirm-qr` there (or [confirmQrLogin]) confirms a
 * waiting QR login, and a file `end-session` (or [endSessionElsewhere]) ends a signed-in session as
 * if from another device. A client that signed in leaves `stand-in-session.json` in its database
 * folder.
 */
class JsonClient {
    fun interface LogMessageHandler {
        fun onLogMessage(verbosityLevel: Int, message: String)
    }

    /** One TDLib instance (client id). Its fields are only touched on the worker thread. */
    private class Session(val id: Int) {
        var started = false
        var closed = false
        var online = false
        var auth: JsonObject = td("authorizationStateWaitTdlibParameters")
        var connection = ""
        var databaseDirectory: File? = null
        var filesDirectory: File? = null
        var phone = ""
        var code = ""
        var qrSince = 0L
        val step: String get() = auth.type.removePrefix("authorizationState")

        /** The library as the updates last told it, once signed in. */
        var seen: Map<Long, StandInLibrary.Mark>? = null
        var seenFolders: List<Triple<Int, String, List<Long>>>? = null
    }

    private class AddedProxy(val id: Int, var proxy: JsonObject, var comment: String) {
        var enabled = false
        var lastUsedDate = 0
        fun json() = td("addedProxy") {
            put("id", id)
            put("last_used_date", lastUsedDate)
            put("is_enabled", enabled)
            put("comment", comment)
            put("proxy", proxy)
        }
    }

    private val outbox = LinkedBlockingQueue<String>()
    private val sessions = ConcurrentHashMap<Int, Session>()
    private val lastClientId = AtomicInteger()
    private val worker = Executors.newSingleThreadScheduledExecutor(daemon("stand-in"))
    private val network = Executors.newCachedThreadPool(daemon("stand-in-network"))
    private val random = SecureRandom()
    private val proxies = mutableListOf<AddedProxy>()
    private var lastProxyId = 0
    private var proxyAnswers = true
    private var proxyChecking = false
    private var proxyCheckedAt = 0L

    @Volatile
    private var logHandler: LogMessageHandler? = null

    /** Request type → handler: it returns the answer, or null when it answers later itself. */
    private val handlers: Map<String, (Session, JsonObject) -> JsonObject?> = mapOf(
        // session and sign-in
        "getAuthorizationState" to { s, _ -> s.auth },
        "setTdlibParameters" to ::setTdlibParameters,
        "setAuthenticationPhoneNumber" to ::setAuthenticationPhoneNumber,
        "resendAuthenticationCode" to ::resendAuthenticationCode,
        "checkAuthenticationCode" to ::checkAuthenticationCode,
        "checkAuthenticationPassword" to ::checkAuthenticationPassword,
        "requestQrCodeAuthentication" to ::requestQrCodeAuthentication,
        "logOut" to ::logOut,
        "close" to ::close,
        // countries and phone numbers
        "getCountries" to { _, _ -> StandInPhones.countries() },
        "getCountryCode" to { _, _ -> td("text") { put("text", Locale.getDefault().country.ifEmpty { "US" }) } },
        "getPhoneNumberInfo" to { _, r -> StandInPhones.phoneNumberInfo(r.text("phone_number_prefix")) },
        // connection and proxies
        "setNetworkType" to { _, _ -> reconnect(); ok() },
        "setOption" to { _, _ -> ok() },
        "addProxy" to ::addProxy,
        "getProxies" to { _, _ -> td("addedProxies") { putJsonArray("proxies") { proxies.forEach { add(it.json()) } } } },
        "enableProxy" to ::enableProxy,
        "disableProxy" to { _, _ -> proxies.forEach { it.enabled = false }; reconnect(); ok() },
        "removeProxy" to ::removeProxy,
        "pingProxy" to ::pingProxy,
        // chats
        "getChats" to { s, r -> signedIn(s, r) ?: StandInLibrary(library()).chatIds(r.obj("chat_list"), r.int("limit")) },
        "loadChats" to { s, r -> signedIn(s, r) ?: tdError(404, "Not Found") },
        "getChat" to { s, r ->
            signedIn(s, r) ?: StandInLibrary(library()).let { lib -> lib.chat(r.long("chat_id"))?.let(lib::chatJson)?.also { known(s, lib, r.long("chat_id")) } }
                ?: tdError(400, "Chat not found")
        },
        "searchChatMessages" to { s, r -> signedIn(s, r) ?: searchMessages(s, r) },
        "getMessage" to { s, r ->
            signedIn(s, r) ?: StandInLibrary(library()).message(r.long("chat_id"), r.long("message_id")) ?: tdError(404, "Not Found")
        },
        "getMessageThread" to { s, r -> signedIn(s, r) ?: StandInLibrary(library()).thread(r) ?: tdError(400, "Message has no thread") },
        "getMessageThreadHistory" to { s, r -> signedIn(s, r) ?: StandInLibrary(library()).threadHistory(r) ?: tdError(400, "Message has no thread") },
        "getMessageLink" to { s, r ->
            signedIn(s, r) ?: StandInLibrary(library()).message(r.long("chat_id"), r.long("message_id"))?.let {
                td("messageLink") {
                    put("link", "https://t.me/c/${-r.long("chat_id") - 1_000_000_000_000L}/${r.long("message_id") shr 20}")
                    put("is_public", false)
                }
            } ?: tdError(404, "Not Found")
        },
        "searchMessages" to { s, r -> signedIn(s, r) ?: StandInLibrary(library()).searchAll(r) },
        "searchPublicChat" to { s, r ->
            signedIn(s, r) ?: StandInLibrary(library()).let { lib -> lib.publicChat(r.text("username"))?.also { known(s, lib, it.id) }?.let(lib::chatJson) }
                ?: tdError(400, "USERNAME_NOT_OCCUPIED")
        },
        "getSupergroup" to { s, r -> signedIn(s, r) ?: StandInLibrary(library()).supergroup(r.long("supergroup_id")) ?: tdError(400, "Supergroup not found") },
        "checkChatInviteLink" to { s, r ->
            signedIn(s, r) ?: StandInLibrary(library()).let { lib -> lib.invited(r.text("invite_link"))?.let(lib::inviteInfo) } ?: tdError(400, "INVITE_HASH_INVALID")
        },
        "joinChatByInviteLink" to { s, r ->
            signedIn(s, r) ?: StandInLibrary(library()).let { lib ->
                lib.invited(r.text("invite_link"))?.also { File(it.dir, ".left").delete(); known(s, lib, it.id) }?.let(lib::chatJson)
            } ?: tdError(400, "INVITE_HASH_INVALID")
        },
        "getMessageLinkInfo" to { s, r -> signedIn(s, r) ?: StandInLibrary(library()).messageLinkInfo(r.text("url")) },
        "getMe" to { s, r -> signedIn(s, r) ?: StandInLibrary.me() },
        "getFile" to { s, r ->
            signedIn(s, r) ?: StandInLibrary.files[r.int("file_id")]?.let { StandInLibrary(library()).file(it, r.int("file_id").let { id -> id in StandInLibrary.downloaded && StandInLibrary.copies[id]?.isFile == true }) }
                ?: tdError(400, "File not found")
        },
        "openChat" to { s, r -> signedIn(s, r) ?: ok() },
        "closeChat" to { s, r -> signedIn(s, r) ?: ok() },
        "downloadFile" to { s, r -> signedIn(s, r) ?: download(s, r.int("file_id")) },
        "cancelDownloadFile" to { s, r -> signedIn(s, r) ?: ok().also { stopDownload(s, r.int("file_id")) } },
        "deleteFile" to { s, r -> signedIn(s, r) ?: deleteFile(s, r.int("file_id")) },
        "getChatMessageCount" to { s, r ->
            signedIn(s, r) ?: StandInLibrary(library()).videoCount(r.long("chat_id")) ?: tdError(400, "Chat not found")
        },
    )

    /** The messages a session was sent are known to it: later ones come as updates. */
    private fun searchMessages(s: Session, r: JsonObject): JsonObject {
        val lib = StandInLibrary(library())
        val found = lib.search(r) ?: return tdError(400, "Chat not found")
        known(s, lib, r.long("chat_id"))
        return found
    }

    /** A chat the session was sent is known to it as it is now: later changes come as updates. */
    private fun known(s: Session, lib: StandInLibrary, chatId: Long) {
        val marks = lib.marks()
        s.seen = (s.seen ?: marks) + listOfNotNull(marks[chatId]?.let { chatId to it })
    }

    /**
     * "Downloads" a library file by copying it into the session's files directory: at once up to
     * [AT_ONCE] bytes, else [CHUNK] bytes a tick with `updateFile` progress until done or cancelled.
     */
    private fun download(s: Session, fileId: Int): JsonObject {
        val f = StandInLibrary.files[fileId]?.takeIf { it.isFile } ?: return tdError(400, "File not found")
        val lib = StandInLibrary(library())
        if (fileId in StandInLibrary.downloaded && StandInLibrary.copies[fileId]?.isFile == true) return lib.file(f, done = true)
        if (fileId in copying) return lib.file(f, have = copying.getValue(fileId))
        val dir = File(s.filesDirectory ?: File("."), if (f.extension.lowercase() in StandInLibrary.VIDEO) "videos" else "thumbnails")
        val target = File(dir.apply { mkdirs() }, "$fileId-${f.name}")
        StandInLibrary.copies[fileId] = target
        if (f.length() <= AT_ONCE) {
            f.copyTo(target, overwrite = true)
            StandInLibrary.downloaded += fileId
            return lib.file(f, done = true).also { update(s, td("updateFile") { put("file", it) }) }
        }
        target.delete()
        copying[fileId] = 0L
        fun step() {
            val have = copying[fileId] ?: return
            val next = minOf(f.length(), have + CHUNK)
            f.inputStream().use { input ->
                input.skip(have)
                java.io.FileOutputStream(target, true).use { out -> out.write(input.readNBytes((next - have).toInt())) }
            }
            if (next >= f.length()) {
                copying -= fileId
                StandInLibrary.downloaded += fileId
                update(s, td("updateFile") { put("file", lib.file(f, done = true)) })
            } else {
                copying[fileId] = next
                update(s, td("updateFile") { put("file", lib.file(f, have = next)) })
                post(TICK_MS, ::step)
            }
        }
        post(TICK_MS, ::step)
        return lib.file(f, have = 0L)
    }

    /** Stops a running copy; its partial file stays until deleted. */
    private fun stopDownload(s: Session, fileId: Int) {
        val have = copying.remove(fileId) ?: return
        StandInLibrary.files[fileId]?.let { update(s, td("updateFile") { put("file", StandInLibrary(library()).file(it, have = have, active = false)) }) }
    }

    /** Deletes a downloaded copy, as TDLib deletes a file from its cache. */
    private fun deleteFile(s: Session, fileId: Int): JsonObject {
        val f = StandInLibrary.files[fileId] ?: return tdError(400, "File not found")
        stopDownload(s, fileId)
        StandInLibrary.downloaded -= fileId
        StandInLibrary.copies.remove(fileId)?.delete()
        update(s, td("updateFile") { put("file", StandInLibrary(library()).file(f)) })
        return ok()
    }

    /** Copies under way: file id → bytes copied. Touched on the worker thread only. */
    private val copying = HashMap<Int, Long>()

    /** Chats and messages are only for a signed-in session. */
    private fun signedIn(s: Session, r: JsonObject): JsonObject? =
        if (s.step == "Ready") null else tdError(401, "Unauthorized: ${r.type}")

    init {
        instances += this
        worker.scheduleWithFixedDelay({ guarded(::tick) }, 500, 500, TimeUnit.MILLISECONDS)
    }

    // ---- the JSON interface

    fun createClientId(): Int {
        val id = lastClientId.incrementAndGet()
        sessions[id] = Session(id)
        return id
    }

    fun send(clientId: Int, request: String) {
        worker.execute { guarded { handle(clientId, request) } }
    }

    fun receive(timeout: Double): String? = try {
        outbox.poll((timeout * 1000).toLong().coerceAtLeast(0), TimeUnit.MILLISECONDS)
    } catch (_: InterruptedException) {
        Thread.currentThread().interrupt()
        null
    }

    /** Synchronous requests (log settings) are all accepted. */
    fun execute(request: String): String? {
        val extra = runCatching { Json.parseToJsonElement(request).jsonObject["@extra"] }.getOrNull()
        return buildJsonObject { put("@type", "ok"); extra?.let { put("@extra", it) } }.toString()
    }

    fun setLogMessageHandler(maxVerbosityLevel: Int, handler: LogMessageHandler?) {
        logHandler = handler
    }

    // ---- dispatch

    /** Like TDLib, an instance starts with the first request sent to it. */
    private fun handle(clientId: Int, text: String) {
        val request = runCatching { Json.parseToJsonElement(text).jsonObject }
            .getOrElse { return note("unreadable request: $text") }
        val session = sessions[clientId]
            ?: return answer(clientId, request, tdError(400, "Invalid TDLib instance specified"))
        if (session.closed) return answer(clientId, request, tdError(500, "Request aborted"))
        if (!session.started) start(session)
        val handler = handlers[request.type]
        if (handler == null) note("not served: ${request.type}")
        val result = try {
            if (handler == null) tdError(400, "${request.type} is not served by the stand-in") else handler(session, request)
        } catch (e: Exception) {
            tdError(500, e.toString())
        }
        if (result != null) answer(clientId, request, result)
    }

    private fun answer(clientId: Int, request: JsonObject, result: JsonObject) {
        val full = JsonObject(result + listOfNotNull(
            request["@extra"]?.let { "@extra" to it },
            "@client_id" to JsonPrimitive(clientId),
        ))
        outbox.put(full.toString())
    }

    private fun update(s: Session, update: JsonObject) {
        outbox.put(JsonObject(update + ("@client_id" to JsonPrimitive(s.id))).toString())
    }

    private fun post(delayMs: Long = 0, block: () -> Unit) {
        worker.schedule({ guarded(block) }, delayMs, TimeUnit.MILLISECONDS)
    }

    private fun guarded(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            note("failed: $e")
        }
    }

    private fun start(s: Session) {
        s.started = true
        setAuth(s, s.auth)
        setConnection(s, "connectionStateConnecting")
        post(300) {
            s.online = true
            checkConnection()
        }
    }

    /** Every half second: QR logins waiting for a confirmation, a proxy that did not answer, an ended session. */
    private fun tick() {
        val now = System.currentTimeMillis()
        val waiting = sessions.values.filter { !it.closed && it.step == "WaitOtherDeviceConfirmation" }
        val confirmFile = library()?.let { File(it, "confirm-qr") }
        if (waiting.isNotEmpty() && confirmFile != null && confirmFile.exists()) {
            confirmFile.delete()
            waiting.forEach(::passwordOrReady)
        } else {
            waiting.filter { now - it.qrSince >= 30_000 }.forEach(::newQrLink)
        }
        if (!proxyAnswers && !proxyChecking && now - proxyCheckedAt >= 5_000) checkConnection()
        library()?.let { File(it, "end-session") }?.takeIf { it.exists() }?.let {
            it.delete()
            endSignedIn()
        }
        sessions.values.filter { !it.closed && it.step == "Ready" }.forEach(::followLibrary)
    }

    /** Tells a signed-in session what changed in the library: chats, titles, pictures, messages, folders. */
    private fun followLibrary(s: Session) {
        val lib = StandInLibrary(library())
        val now = lib.marks()
        val folders = lib.folders()
        if (folders != s.seenFolders) update(s, lib.foldersUpdate())
        s.seenFolders = folders
        val before = s.seen
        s.seen = now
        if (before == null) return
        for ((id, mark) in now) {
            val c = lib.chat(id) ?: continue
            val was = before[id]
            if (was == null) {
                update(s, td("updateNewChat") { put("chat", lib.chatJson(c)) })
                continue
            }
            if (was.title != mark.title) update(s, td("updateChatTitle") { put("chat_id", id); put("title", mark.title) })
            if (was.photo != mark.photo) update(s, td("updateChatPhoto") { put("chat_id", id); c.photo?.let { put("photo", lib.photoJson(it)) } })
            val files = c.files
            (mark.messages - was.messages).forEach { m ->
                val i = (m shr 20).toInt() - 1
                files.getOrNull(i)?.let { f -> update(s, td("updateNewMessage") { put("message", lib.message(c, i, f)) }) }
            }
            val gone = was.messages - mark.messages
            if (gone.isNotEmpty()) update(s, td("updateDeleteMessages") {
                put("chat_id", id)
                putJsonArray("message_ids") { gone.forEach { add(JsonPrimitive(it)) } }
                put("is_permanent", true)
            })
        }
    }

    // ---- session and sign-in

    private fun setAuth(s: Session, state: JsonObject) {
        s.auth = state
        s.seen = null
        s.seenFolders = null
        update(s, td("updateAuthorizationState") { put("authorization_state", state) })
    }

    private fun unexpected(r: JsonObject) = tdError(400, "Call to ${r.type} unexpected")

    private val signInSteps = setOf("WaitPhoneNumber", "WaitCode", "WaitPassword", "WaitOtherDeviceConfirmation")

    private fun sessionFile(s: Session) = s.databaseDirectory?.let { File(it, "stand-in-session.json") }

    private fun setTdlibParameters(s: Session, r: JsonObject): JsonObject {
        if (s.step != "WaitTdlibParameters") return unexpected(r)
        s.databaseDirectory = File(r.text("database_directory").ifEmpty { "." })
        s.filesDirectory = File(r.text("files_directory").ifEmpty { s.databaseDirectory!!.path })
        val signedIn = runCatching {
            Json.parseToJsonElement(sessionFile(s)!!.readText()).jsonObject["signed_in"]!!.jsonPrimitive.boolean
        }.getOrDefault(false)
        setAuth(s, td(if (signedIn) "authorizationStateReady" else "authorizationStateWaitPhoneNumber"))
        return ok()
    }

    private fun setAuthenticationPhoneNumber(s: Session, r: JsonObject): JsonObject {
        if (s.step !in signInSteps) return unexpected(r)
        s.phone = StandInPhones.international(r.text("phone_number")) ?: return tdError(400, "PHONE_NUMBER_INVALID")
        sendCode(s, td("authenticationCodeTypeSms") { put("length", 5) }, td("authenticationCodeTypeCall") { put("length", 5) })
        return ok()
    }

    private fun resendAuthenticationCode(s: Session, r: JsonObject): JsonObject {
        if (s.step != "WaitCode") return unexpected(r)
        val next = s.auth.obj("code_info")?.obj("next_type") ?: return tdError(400, "Authentication code can't be resent")
        sendCode(s, next, null)
        return ok()
    }

    private fun sendCode(s: Session, type: JsonObject, next: JsonObject?) {
        s.code = (1..5).map { random.nextInt(10) }.joinToString("")
        say("sign-in code for ${s.phone}: ${s.code}")
        val info = td("authenticationCodeInfo") {
            put("phone_number", s.phone)
            put("type", type)
            if (next != null) put("next_type", next)
            put("timeout", if (next != null) 60 else 0)
        }
        setAuth(s, td("authorizationStateWaitCode") { put("code_info", info) })
    }

    private fun checkAuthenticationCode(s: Session, r: JsonObject): JsonObject {
        if (s.step != "WaitCode") return unexpected(r)
        if (r.text("code") != s.code) return tdError(400, "PHONE_CODE_INVALID")
        passwordOrReady(s)
        return ok()
    }

    private fun checkAuthenticationPassword(s: Session, r: JsonObject): JsonObject {
        if (s.step != "WaitPassword") return unexpected(r)
        val password = password()
        if (password != null && r.text("password") != password) return tdError(400, "PASSWORD_HASH_INVALID")
        signIn(s)
        return ok()
    }

    private fun requestQrCodeAuthentication(s: Session, r: JsonObject): JsonObject {
        if (s.step !in signInSteps) return unexpected(r)
        val confirmFile = library()?.let { File(it, "confirm-qr") }
        confirmFile?.delete() // one left from before must not confirm this login
        newQrLink(s)
        say("to confirm it, call JsonClient.confirmQrLogin() or create ${confirmFile ?: "confirm-qr in the library folder"}")
        return ok()
    }

    private fun newQrLink(s: Session) {
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        val link = "tg://login?token=$token"
        s.qrSince = System.currentTimeMillis()
        say("QR sign-in link: $link")
        setAuth(s, td("authorizationStateWaitOtherDeviceConfirmation") { put("link", link) })
    }

    private fun passwordOrReady(s: Session) {
        if (password() == null) return signIn(s)
        val hint = library()?.let { File(it, ".password-hint") }?.takeIf { it.isFile }?.readLines()?.firstOrNull()
        setAuth(s, td("authorizationStateWaitPassword") {
            put("password_hint", hint.orEmpty().trim())
            put("has_recovery_email_address", false)
            put("has_passport_data", false)
            put("recovery_email_address_pattern", "")
        })
    }

    private fun signIn(s: Session) {
        sessionFile(s)?.let {
            it.parentFile.mkdirs()
            it.writeText(buildJsonObject { put("signed_in", true); put("phone_number", s.phone) }.toString())
        }
        setAuth(s, td("authorizationStateReady"))
    }

    private fun logOut(s: Session, r: JsonObject): JsonObject {
        if (s.step in setOf("LoggingOut", "Closing", "Closed")) return unexpected(r)
        setAuth(s, td("authorizationStateLoggingOut"))
        sessionFile(s)?.delete()
        post(CLOSING_MS) { finish(s) }
        return ok()
    }

    private fun close(s: Session, r: JsonObject): JsonObject {
        if (s.step in setOf("Closing", "Closed")) return unexpected(r)
        setAuth(s, td("authorizationStateClosing"))
        post(CLOSING_MS) { finish(s) }
        return ok()
    }

    /**
     * The instance is done; a new client id starts afresh. It comes [CLOSING_MS] after LoggingOut or
     * Closing: tdl-coroutines ends all update flows of a client once any one of them has seen Closed,
     * so a collector that lags behind could otherwise miss the states before it.
     */
    private fun finish(s: Session) {
        setAuth(s, td("authorizationStateClosed"))
        s.closed = true
    }

    /** The session was ended from another device: it logs out, as TDLib reports a revoked session. */
    private fun endSignedIn(): Boolean {
        val signedIn = sessions.values.filter { !it.closed && it.step == "Ready" }
        signedIn.forEach {
            setAuth(it, td("authorizationStateLoggingOut"))
            sessionFile(it)?.delete()
            post(CLOSING_MS) { finish(it) }
        }
        return signedIn.isNotEmpty()
    }

    private fun confirmWaitingQr(): Boolean {
        val waiting = sessions.values.filter { !it.closed && it.step == "WaitOtherDeviceConfirmation" }
        waiting.forEach(::passwordOrReady)
        return waiting.isNotEmpty()
    }

    // ---- connection and proxies

    private fun setConnection(s: Session, state: String) {
        if (s.connection == state) return
        s.connection = state
        update(s, td("updateConnectionState") { put("state", td(state)) })
    }

    /** Proxies changed or the network did: connect again, through the enabled proxy if there is one. */
    private fun reconnect() {
        val through = if (proxies.any { it.enabled }) "connectionStateConnectingToProxy" else "connectionStateConnecting"
        sessions.values.filter { it.online && !it.closed }.forEach { setConnection(it, through) }
        checkConnection()
    }

    /** Ready, unless the enabled proxy does not take TCP connections. */
    private fun checkConnection() {
        val proxy = proxies.firstOrNull { it.enabled }
        if (proxy == null) {
            proxyAnswers = true
            return showConnection()
        }
        proxyChecking = true
        network.execute {
            val answers = tcpConnect(proxy.proxy).isSuccess
            post {
                proxyChecking = false
                proxyCheckedAt = System.currentTimeMillis()
                if (proxies.firstOrNull { it.enabled } === proxy) proxyAnswers = answers
                showConnection()
            }
        }
    }

    private fun showConnection() {
        val state = if (proxyAnswers) "connectionStateReady" else "connectionStateConnectingToProxy"
        sessions.values.filter { it.online && !it.closed }.forEach { setConnection(it, state) }
    }

    /** Seconds to open a TCP connection to the proxy's server (at most 3). */
    private fun tcpConnect(proxy: JsonObject): Result<Double> = runCatching {
        val begun = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(proxy.text("server"), proxy.int("port")), 3_000) }
        (System.nanoTime() - begun) / 1e9
    }

    private fun addProxy(s: Session, r: JsonObject): JsonObject {
        val proxy = r.obj("proxy") ?: return tdError(400, "Proxy must be non-empty")
        if (proxy.text("server").isBlank()) return tdError(400, "Server name can't be empty")
        if (proxy.int("port") !in 1..65535) return tdError(400, "Wrong port number")
        if (proxy.obj("type") == null) return tdError(400, "Proxy type must be non-empty")
        val same = proxies.firstOrNull {
            it.proxy.text("server") == proxy.text("server") && it.proxy.int("port") == proxy.int("port") &&
                it.proxy["type"] == proxy["type"]
        }
        val added = same ?: AddedProxy(++lastProxyId, proxy, "").also { proxies += it }
        added.comment = r.text("comment")
        if (r["enable"]?.jsonPrimitive?.boolean == true) enable(added)
        return added.json()
    }

    private fun enableProxy(s: Session, r: JsonObject): JsonObject {
        val proxy = proxies.firstOrNull { it.id == r.int("proxy_id") } ?: return tdError(400, "PROXY_NOT_FOUND")
        enable(proxy)
        return ok()
    }

    private fun enable(proxy: AddedProxy) {
        proxies.forEach { it.enabled = it === proxy }
        proxy.lastUsedDate = (System.currentTimeMillis() / 1000).toInt()
        reconnect()
    }

    private fun removeProxy(s: Session, r: JsonObject): JsonObject {
        val proxy = proxies.firstOrNull { it.id == r.int("proxy_id") } ?: return tdError(400, "PROXY_NOT_FOUND")
        proxies -= proxy
        if (proxy.enabled) reconnect()
        return ok()
    }

    /** Answers later, off the worker thread: the time a TCP connection to the proxy takes. */
    private fun pingProxy(s: Session, r: JsonObject): JsonObject? {
        val proxy = r.obj("proxy") ?: return td("seconds") { put("seconds", 0.0) } // no proxy: the stand-in itself
        network.execute {
            val result = tcpConnect(proxy).fold(
                { td("seconds") { put("seconds", it) } },
                { tdError(400, if (it is UnknownHostException) "Unknown host ${proxy.text("server")}" else it.message ?: it.toString()) },
            )
            post { answer(s.id, r, result) }
        }
        return null
    }

    // ---- the library folder and output

    private fun library(): File? =
        (System.getProperty("telronix.library") ?: System.getenv("TELRONIX_LIBRARY"))?.takeIf { it.isNotBlank() }?.let(::File)

    /** The account's two-step password, from `.password` in the library folder. */
    private fun password(): String? =
        library()?.let { File(it, ".password") }?.takeIf { it.isFile }?.readLines()?.firstOrNull()?.takeIf { it.isNotEmpty() }

    private fun say(line: String) {
        println("[stand-in] $line")
        System.out.flush()
    }

    private fun note(line: String) {
        val handler = logHandler
        if (handler != null) handler.onLogMessage(2, line) else System.err.println("[stand-in] $line")
    }

    companion object {
        private const val AT_ONCE = 1L shl 20
        private const val CHUNK = 256L shl 10
        private const val TICK_MS = 100L
        private const val CLOSING_MS = 200L
        private val instances = CopyOnWriteArrayList<JsonClient>()

        /**
         * The "scan" of a waiting QR login on a phone that is signed in: every client id waiting for
         * it goes on (to the password step when the library sets one). False when none was waiting.
         */
        @JvmStatic
        fun confirmQrLogin(): Boolean =
            instances.map { c -> c.worker.submit<Boolean> { c.confirmWaitingQr() } }.count { it.get() } > 0

        /** The code last sent to a client id that waits for one, for tests that sign in. */
        @JvmStatic
        fun lastCode(): String? = instances.firstNotNullOfOrNull { c ->
            c.worker.submit<String?> { c.sessions.values.lastOrNull { !it.closed && it.step == "WaitCode" }?.code }.get()
        }

        /** Ends every signed-in session as if from another device; false when none was signed in. */
        @JvmStatic
        fun endSessionElsewhere(): Boolean =
            instances.map { c -> c.worker.submit<Boolean> { c.endSignedIn() } }.count { it.get() } > 0

        private fun daemon(name: String) = ThreadFactory { Thread(it, name).apply { isDaemon = true } }
    }
}
