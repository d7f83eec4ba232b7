package com.telronix.data

import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The user's choices, kept in one properties file in the data folder: a [Flow] per setting that
 * emits its current value and every change, and a suspend setter that saves at once.
 */
class SettingsStore(private val file: File = File(DataHome.dir, "settings.properties")) {
    private val values = MutableStateFlow(load())
    private val saving = Mutex()

    /** The API id and hash TDLib signs the program in with, from the environment. */
    val apiId: Int get() = (System.getProperty("telronix.apiId") ?: System.getenv("TELRONIX_API_ID"))?.toIntOrNull() ?: 0
    val apiHash: String get() = System.getProperty("telronix.apiHash") ?: System.getenv("TELRONIX_API_HASH") ?: ""

    /** The release feed the update check asks at start, from the environment; none asks nothing. */
    val updateFeed: String? get() = (System.getProperty("telronix.updateFeed") ?: System.getenv("TELRONIX_UPDATE_FEED"))?.takeIf { it.isNotBlank() }

    /** The interface size used until the user picks one. */
    val unchosenUiScale: UiScale = UiScale.Default

    val uiScale: Flow<UiScale> = read("uiScale") { enumOr(it, unchosenUiScale) }
    val themeChoice: Flow<ThemeChoice> = read("theme") { enumOr(it, ThemeChoice.default) }
    val pureBlack: Flow<Boolean> = read("pureBlack") { it.toBoolean() }
    val accent: Flow<Accent> = read("accent") { enumOr(it, Accent.default) }

    /** The custom accent's seed colour as ARGB, null until one is picked. */
    val customAccent: Flow<Int?> = read("customAccent") { it?.toIntOrNull() }
    val dynamicColour: Flow<Boolean> = read("dynamicColour") { it.toBoolean() }

    /** The language tag the user picked; "" follows the system. */
    val language: Flow<String> = read("language") { it.orEmpty() }
    val setupDone: Flow<Boolean> = read("setupDone") { it.toBoolean() }
    val lowStorageMode: Flow<Boolean> = read("lowStorageMode") { it.toBoolean() }
    val lighterPictures: Flow<Boolean> = read("lighterPictures") { it.toBoolean() }
    val reduceMotion: Flow<Boolean> = read("reduceMotion") { it.toBoolean() }
    val trickplay: Flow<Boolean> = read("trickplay") { it?.toBoolean() ?: true }
    val saveMobileData: Flow<Boolean> = read("saveMobileData") { it.toBoolean() }
    val wifiOnlyDownloads: Flow<Boolean> = read("wifiOnlyDownloads") { it?.toBoolean() ?: true }
    val crashReports: Flow<Boolean> = read("crashReports") { it.toBoolean() }
    val metadataOn: Flow<Boolean> = read("metadataOn") { it?.toBoolean() ?: true }
    val deviceCardDismissed: Flow<Boolean> = read("deviceCardDismissed") { it.toBoolean() }

    /** Whether the player goes on to a show's next episode at the end of one. */
    val autoplay: Flow<Boolean> = read("autoplay") { it?.toBoolean() ?: true }

    /** The settings the device-fit rules look at. */
    val lightSettings: Flow<LightSettings> = values.map {
        LightSettings(
            lowStorageMode = it["lowStorageMode"].toBoolean(),
            trickplay = it["trickplay"]?.toBoolean() ?: true,
            lighterPictures = it["lighterPictures"].toBoolean(),
            reduceMotion = it["reduceMotion"].toBoolean(),
        )
    }.distinctUntilChanged()

    suspend fun setUiScale(scale: UiScale) = write("uiScale", scale.name)
    suspend fun setThemeChoice(choice: ThemeChoice) = write("theme", choice.name)
    suspend fun setPureBlack(on: Boolean) = write("pureBlack", on.toString())
    suspend fun setAccent(accent: Accent) = write("accent", accent.name)
    suspend fun setCustomAccent(argb: Int) = write("customAccent", argb.toString())
    suspend fun setDynamicColour(on: Boolean) = write("dynamicColour", on.toString())
    suspend fun setLanguage(tag: String) = write("language", tag)
    suspend fun setSetupDone(done: Boolean) = write("setupDone", done.toString())
    suspend fun setLowStorageMode(on: Boolean) = write("lowStorageMode", on.toString())
    suspend fun setLighterPictures(on: Boolean) = write("lighterPictures", on.toString())
    suspend fun setReduceMotion(on: Boolean) = write("reduceMotion", on.toString())
    suspend fun setTrickplay(on: Boolean) = write("trickplay", on.toString())
    suspend fun setSaveMobileData(on: Boolean) = write("saveMobileData", on.toString())
    suspend fun setWifiOnlyDownloads(on: Boolean) = write("wifiOnlyDownloads", on.toString())
    suspend fun setCrashReports(on: Boolean) = write("crashReports", on.toString())
    suspend fun setAutoplay(on: Boolean) = write("autoplay", on.toString())
    /** Whether the app lock has a PIN. */
    val pinSet: Flow<Boolean> = read("pinHash") { it != null }

    /** Stores [pin] salted and hashed, never as it is, and forgets earlier wrong tries. */
    suspend fun setPin(pin: String) {
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        write("pinSalt", Base64.getEncoder().encodeToString(salt))
        write("pinHash", hashOf(pin, salt))
        savePinAttempts(PinAttempts())
    }

    suspend fun clearPin() {
        write("pinHash", null)
        write("pinSalt", null)
        savePinAttempts(PinAttempts())
    }

    suspend fun pinAttemptsNow(): PinAttempts = values.value.let {
        PinAttempts(it["pinFailed"]?.toIntOrNull() ?: 0, it["pinWaitUntil"]?.toLongOrNull() ?: 0)
    }

    /** Checks [code] against the stored PIN, counting wrong tries and refusing any during a wait. */
    suspend fun checkPin(code: String): PinCheck {
        val hash = values.value["pinHash"] ?: return PinCheck.NoPin
        val salt = Base64.getDecoder().decode(values.value["pinSalt"].orEmpty())
        val now = PinClock.now()
        val attempts = pinAttemptsNow()
        if (attempts.waitMs(now) > 0) return PinCheck.Waiting(attempts.waitMs(now))
        if (hashOf(code, salt) == hash) {
            savePinAttempts(PinAttempts())
            return PinCheck.Right
        }
        return attempts.wrong(now).also { savePinAttempts(it) }.let(PinCheck::Wrong)
    }

    private suspend fun savePinAttempts(attempts: PinAttempts) {
        write("pinFailed", attempts.failed.toString())
        write("pinWaitUntil", attempts.waitUntil.toString())
    }

    private fun hashOf(pin: String, salt: ByteArray): String {
        val spec = PBEKeySpec(pin.toCharArray(), salt, PIN_ROUNDS, 256)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return Base64.getEncoder().encodeToString(key)
    }

    /** Records that this install has been signed in, so a later sign-in step means it ended. */
    suspend fun markSignedIn() = write("signedIn", true.toString())
    suspend fun wasSignedIn(): Boolean = values.value["signedIn"].toBoolean()
    suspend fun forgetSignedIn() = write("signedIn", null)
    suspend fun setMetadataOn(on: Boolean) = write("metadataOn", on.toString())

    /** The user's own key for the metadata service. */
    val metadataKey: Flow<String?> = read("metadataKey") { it }

    suspend fun setMetadataKey(key: String?) = write("metadataKey", key)
    suspend fun dismissDeviceCard() = write("deviceCardDismissed", true.toString())

    // ---- chats

    /** The chats the user chose; each saved as "id title" on its own line. */
    val addedChats: Flow<AddedChoice> = values.map { all ->
        AddedChoice(
            enumOr(all["addedMode"], AddedMode.Unanswered),
            all["addedChats"].orEmpty().lines().mapNotNull { line ->
                line.substringBefore(' ').toLongOrNull()?.let { AddedChat(it, line.substringAfter(' ', "")) }
            },
        )
    }.distinctUntilChanged()

    suspend fun setAddedChats(chats: List<AddedChat>) {
        val lines = chats.joinToString("\n") { "${it.id} ${it.title.replace('\n', ' ')}" }
        write("addedChats" to lines, "addedMode" to AddedMode.Picked.name)
    }

    /** Every chat counts: the choice made by leaving the first-run picker with nothing ticked. */
    suspend fun setAllChats() = write("addedMode", AddedMode.All.name)

    val favorites: Flow<Set<Long>> = read("favorites") { ids(it) ?: emptySet() }

    suspend fun toggleFavorite(chatId: Long) {
        withContext(Dispatchers.IO) {
            saving.withLock {
                val now = ids(values.value["favorites"]) ?: emptySet()
                val next = values.value + ("favorites" to (if (chatId in now) now - chatId else now + chatId).joinToString(","))
                save(next)
                values.value = next
            }
        }
    }

    /** The forum topic last chosen in a chat's page. */
    suspend fun chosenTopic(chatId: Long): Int? = values.value["topic.$chatId"]?.toIntOrNull()

    suspend fun rememberTopic(chatId: Long, topicId: Int) = write("topic.$chatId", topicId.toString())

    /** The chats the kids lock allows; null while the lock is off. Kept in the settings file. */
    val kidsChats: Flow<Set<Long>?> = read("kidsChats") { ids(it) }

    suspend fun setKidsChats(chats: Set<Long>?) = write("kidsChats", chats?.joinToString(","))

    /** The navigation section last picked, encoded (BrowseSection.encode); empty when none. */
    val browseSection: Flow<String> = read("browseSection") { it.orEmpty() }

    suspend fun setBrowseSection(encoded: String) = write("browseSection", encoded)

    /** The History tab last shown, by name. */
    val historyTab: Flow<String?> = read("historyTab") { it }

    suspend fun setHistoryTab(name: String) = write("historyTab", name)

    /** The searches last made, the newest first; each saved on its own line. */
    val recentSearches: Flow<List<String>> = read("recentSearches") { it.orEmpty().lines().filter(String::isNotBlank) }

    /** Puts [query] first among the recent searches (once, whatever its case), keeping [RECENT_SEARCHES]. */
    suspend fun addRecentSearch(query: String) {
        val text = query.replace('\n', ' ').trim()
        if (text.isEmpty()) return
        val before = values.value["recentSearches"].orEmpty().lines().filter { it.isNotBlank() && !it.equals(text, ignoreCase = true) }
        write("recentSearches", (listOf(text) + before).take(RECENT_SEARCHES).joinToString("\n"))
    }

    private fun ids(text: String?): Set<Long>? =
        text?.split(',')?.mapNotNullTo(LinkedHashSet()) { it.trim().toLongOrNull() }

    /** Makes each recommended change. */
    suspend fun applyRecommendations(recommendations: List<Recommendation>) = recommendations.forEach {
        when (it) {
            Recommendation.LowStorageMode -> setLowStorageMode(true)
            Recommendation.NoSeekThumbnails -> setTrickplay(false)
            Recommendation.LighterPictures -> setLighterPictures(true)
            Recommendation.ReduceMotion -> setReduceMotion(true)
        }
    }

    private fun <T> read(key: String, parse: (String?) -> T): Flow<T> =
        values.map { parse(it[key]) }.distinctUntilChanged()

    private suspend fun write(key: String, value: String?) = write(key to value)

    private suspend fun write(vararg changes: Pair<String, String?>) = withContext(Dispatchers.IO) {
        saving.withLock {
            val next = changes.fold(values.value) { all, (key, value) -> if (value == null) all - key else all + (key to value) }
            save(next)
            values.value = next
        }
    }

    private fun load(): Map<String, String> {
        if (!file.isFile) return emptyMap()
        val props = Properties()
        file.inputStream().use { props.load(it) }
        return props.stringPropertyNames().associateWith { props.getProperty(it) }
    }

    /** Writes a temporary file and moves it over the old one, so a crash never leaves half a file. */
    private fun save(all: Map<String, String>) {
        file.parentFile?.mkdirs()
        val props = Properties().apply { all.forEach { (k, v) -> setProperty(k, v) } }
        val temp = File(file.path + ".new")
        temp.outputStream().use { props.store(it, null) }
        java.nio.file.Files.move(
            temp.toPath(), file.toPath(),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE,
        )
    }

    companion object {
        private const val PIN_ROUNDS = 120_000
        private const val RECENT_SEARCHES = 10

        /** The key a video's resume point is kept under. */
        fun progressKey(chatId: Long, messageId: Long): String = "progress.$chatId.$messageId"
    }

    private inline fun <reified E : Enum<E>> enumOr(name: String?, fallback: E): E =
        enumValues<E>().firstOrNull { it.name == name } ?: fallback
}
