package com.telronix.ui.theme

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.Locale
import java.util.concurrent.TimeUnit

internal object SystemMotion {
    val reduced: MutableState<Boolean> = mutableStateOf(false)

    init {
        // The platform is asked once, off the caller's thread; any failure reads as "not reduced".
        Thread({
            // reduced reads false until this thread finishes. As Compose state, readers recompose
            // when it changes. A missing tool throws from start(), which also reads as false.
            reduced.value = runCatching { ask() }.getOrDefault(false)
        }, "system-motion").apply { isDaemon = true }.start()
    }

    private fun ask(): Boolean {
        val os = (System.getProperty("os.name") ?: "").lowercase(Locale.ROOT)
        return when {
            os.startsWith("linux") ->
                // GNOME's desktop-wide animations switch.
                run("gsettings", "get", "org.gnome.desktop.interface", "enable-animations")?.trim() == "false"
            os.startsWith("mac") || os.startsWith("darwin") ->
                // The accessibility "reduce motion" setting.
                run("defaults", "read", "com.apple.universalaccess", "reduceMotion")?.trim() == "1"
            os.startsWith("windows") -> {
                // A `MinAnimate` value of 0 means window animations are off.
                val raw = run("reg", "query", "HKCU\\Control Panel\\Desktop\\WindowMetrics", "/v", "MinAnimate")
                // reg prints a line ending in the value, such as "MinAnimate REG_SZ 0". A missing
                // line yields false.
                raw?.lineSequence()?.firstOrNull { "MinAnimate" in it }?.trim()?.endsWith(" 0") ?: false
            }

            else -> false
        }
    }

    /** Runs [command] and returns its output, or null if it fails or takes longer than two seconds. */
    private fun run(vararg command: String): String? {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        // A hung command is killed after two seconds so the daemon thread can end. A non-zero exit
        // also returns null.
        if (!process.waitFor(2, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            return null
        }
        return if (process.exitValue() == 0) process.inputStream.bufferedReader().readText() else null
    }
}
