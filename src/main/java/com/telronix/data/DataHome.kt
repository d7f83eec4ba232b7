package com.telronix.data

import java.io.File

/**
 * The one folder that holds the settings, the watch history, TDLib's database and the downloaded
 * files: the system property `telronix.home`, else the environment's `TELRONIX_HOME`, else
 * `~/.telronix`.
 */
object DataHome {
    val dir: File
        get() = File(
            System.getProperty("telronix.home")
                ?: System.getenv("TELRONIX_HOME")
                ?: File(System.getProperty("user.home"), ".telronix").path,
        ).also { it.mkdirs() }
}
