package com.telronix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import com.telronix.data.DataHome
import com.telronix.data.SettingsStore
import com.telronix.ui.nav.BackStack
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * What the screens keep with rememberSaveable (the open detail pages, for one), held in a file in the
 * data folder so that the next start brings it back. Only plain values are written: strings, numbers,
 * booleans, null, lists of them, and a mutableStateOf holding one; the rest is left out.
 */
class SavedUi(private val file: File = File(DataHome.dir, "saved-ui.bin")) {
    /** Accepts every value, as the desktop's own registry does; [save] keeps the plain ones. */
    val registry = SaveableStateRegistry(read()) { true }

    /** Writes what the screens hold now; called before the window closes, while they are still composed. */
    fun save() {
        val plain = registry.performSave().filterValues { it.all(::plain) }
        val temp = File(file.path + ".tmp")
        DataOutputStream(temp.outputStream().buffered()).use { out ->
            out.writeInt(plain.size)
            plain.forEach { (key, values) -> out.writeUTF(key); out.put(values) }
        }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    // A missing or unreadable file starts afresh.
    @Suppress("UNCHECKED_CAST")
    private fun read(): Map<String, List<Any?>> = runCatching {
        DataInputStream(file.inputStream().buffered()).use { input ->
            List(input.readInt()) { input.readUTF() to input.take() as List<Any?> }.toMap()
        }
    }.getOrDefault(emptyMap())
}

/** The shell under [saved]'s registry: how Main.kt starts it, and the tests too. */
@Composable
fun SavedApp(settings: SettingsStore, backStack: BackStack, saved: SavedUi) {
    CompositionLocalProvider(LocalSaveableStateRegistry provides saved.registry) { App(settings, backStack) }
}

// The class mutableStateOf makes: mutableIntStateOf's and its siblings' would come back as another type.
private val stateClass = mutableStateOf(Unit).javaClass

private fun plain(v: Any?): Boolean = when (v) {
    null, is Int, is Long, is Float, is Double, is Boolean -> true
    is String -> v.length <= 65_535 / 3 // writeUTF's limit, at three bytes a char
    is List<*> -> v.all(::plain)
    is MutableState<*> -> v.javaClass == stateClass && plain(v.value)
    else -> false
}

private fun DataOutputStream.put(v: Any?) {
    when (v) {
        null -> writeByte('N'.code)
        is String -> { writeByte('S'.code); writeUTF(v) }
        is Int -> { writeByte('I'.code); writeInt(v) }
        is Long -> { writeByte('J'.code); writeLong(v) }
        is Float -> { writeByte('F'.code); writeFloat(v) }
        is Double -> { writeByte('D'.code); writeDouble(v) }
        is Boolean -> { writeByte('Z'.code); writeBoolean(v) }
        is List<*> -> { writeByte('L'.code); writeInt(v.size); v.forEach { put(it) } }
        is MutableState<*> -> { writeByte('M'.code); put(v.value) }
    }
}

private fun DataInputStream.take(): Any? = when (val tag = readByte().toInt().toChar()) {
    'N' -> null
    'S' -> readUTF()
    'I' -> readInt()
    'J' -> readLong()
    'F' -> readFloat()
    'D' -> readDouble()
    'Z' -> readBoolean()
    'L' -> List(readInt()) { take() }
    'M' -> mutableStateOf(take())
    else -> error("unknown tag $tag")
}
