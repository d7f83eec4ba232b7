package com.telronix.platform

import java.time.LocalTime

/** The program's log: one line a message on standard error. */
object Logger {
    fun i(tag: String, msg: String) = line("I", tag, msg)

    fun w(tag: String, msg: String, t: Throwable) = line("W", tag, "$msg: $t")

    private fun line(level: String, tag: String, msg: String) =
        System.err.println("${LocalTime.now()} $level/$tag: $msg")
}
