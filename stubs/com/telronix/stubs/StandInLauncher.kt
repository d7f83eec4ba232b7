// Starts the program against the stand-ins in stubs/ (the README's run command); never shipped.
package com.telronix.stubs

import java.io.File

/**
 * Points the messaging-service stand-in at a library folder (the system property
 * `telronix.library`, else the environment's `TELRONIX_LIBRARY`, else `stubs/library`), starts the
 * metadata-service stand-in and points the settings at it, then starts the real program.
 */
fun main() {
    if (System.getProperty("telronix.library") == null && System.getenv("TELRONIX_LIBRARY") == null) {
        System.setProperty("telronix.library", File("stubs/library").absolutePath)
    }
    StandInMetadata().pointSettings()
    com.telronix.main()
}
