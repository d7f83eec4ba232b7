// Starts the program against the stand-ins in stubs/ (the README's run command); never shipped.
package com.telronix.stubs

import com.telronix.cast.CastDevice
import com.telronix.platform.VideoEngine
import java.io.File

/**
 * Points the messaging-service stand-in at a library folder (the system property
 * `telronix.library`, else the environment's `TELRONIX_LIBRARY`, else `stubs/library`), starts the
 * metadata-service stand-in on one port and points the settings at it, does the same with the release-feed
 * stand-in, plays through the video-engine stand-in and casts to the cast-device stand-ins, then starts
 * the real program.
 */
fun main() {
    if (System.getProperty("telronix.library") == null && System.getenv("TELRONIX_LIBRARY") == null) {
        System.setProperty("telronix.library", File("stubs/library").absolutePath)
    }
    StandInMetadata(port = (System.getProperty("telronix.metaPort") ?: System.getenv("TELRONIX_META_PORT"))?.toIntOrNull() ?: RUN_PORT).pointSettings()
    StandInUpdates(port = System.getProperty("telronix.updatePort")?.toIntOrNull() ?: UPDATE_PORT).pointSettings()
    VideoEngine.factory = ::StandInEngine
    CastDevice.factory = { StandInCast.devices }
    com.telronix.main()
}

/** The metadata stand-in's port for runs (`telronix.metaPort` / `TELRONIX_META_PORT` choose another). */
private const val RUN_PORT = 47_630

/** The release-feed stand-in's port for runs (`telronix.updatePort` chooses another). */
private const val UPDATE_PORT = 47_631
