package com.telronix.platform

import com.telronix.data.DataHome
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Crash reports, kept while the user agrees to them: an uncaught error writes its report (the
 * error, the system and Java version, never chats or videos) into `crash-reports/` in the data
 * folder.
 */
object CrashReports {
    private val previous = Thread.getDefaultUncaughtExceptionHandler()

    fun enable(on: Boolean) {
        Thread.setDefaultUncaughtExceptionHandler(
            if (!on) previous else Thread.UncaughtExceptionHandler { thread, error ->
                runCatching { write(thread, error) }
                // With no handler before, the error is printed as the JVM prints it without one.
                if (previous != null) previous.uncaughtException(thread, error)
                else { System.err.print("Exception in thread \"${thread.name}\" "); error.printStackTrace() }
            },
        )
    }

    private fun write(thread: Thread, error: Throwable) {
        val dir = File(DataHome.dir, "crash-reports").apply { mkdirs() }
        val at = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        File(dir, "crash-$at.txt").writeText(
            "${System.getProperty("os.name")} ${System.getProperty("os.version")}, " +
                "Java ${System.getProperty("java.version")}, thread ${thread.name}\n" +
                error.stackTraceToString(),
        )
    }
}
