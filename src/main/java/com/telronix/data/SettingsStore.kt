package com.telronix.data

import java.io.File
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

    /** The interface size used until the user picks one. */
    val unchosenUiScale: UiScale = UiScale.Default

    val uiScale: Flow<UiScale> = read("uiScale") { enumOr(it, unchosenUiScale) }
    val themeChoice: Flow<ThemeChoice> = read("theme") { enumOr(it, ThemeChoice.default) }
    val pureBlack: Flow<Boolean> = read("pureBlack") { it.toBoolean() }
    val accent: Flow<Accent> = read("accent") { enumOr(it, Accent.default) }

    suspend fun setUiScale(scale: UiScale) = write("uiScale", scale.name)
    suspend fun setThemeChoice(choice: ThemeChoice) = write("theme", choice.name)
    suspend fun setPureBlack(on: Boolean) = write("pureBlack", on.toString())
    suspend fun setAccent(accent: Accent) = write("accent", accent.name)

    private fun <T> read(key: String, parse: (String?) -> T): Flow<T> =
        values.map { parse(it[key]) }.distinctUntilChanged()

    private suspend fun write(key: String, value: String?) = withContext(Dispatchers.IO) {
        saving.withLock {
            val next = if (value == null) values.value - key else values.value + (key to value)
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

    private inline fun <reified E : Enum<E>> enumOr(name: String?, fallback: E): E =
        enumValues<E>().firstOrNull { it.name == name } ?: fallback
}
