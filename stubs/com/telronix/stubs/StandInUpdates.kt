// Stand-in for the program's release feed (where a new version is announced): a loopback HTTP server
// that answers every request with the release in stubs/update-feed.json, read afresh each time. Used by
// the tests and the README's run command; never shipped.
package com.telronix.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/** [port] 0 takes any free one. */
class StandInUpdates(private val feed: File = File("stubs/update-feed.json"), port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** How many requests it has answered. */
    @Volatile
    var requests = 0
        private set

    init {
        server.createContext("/") { ex ->
            val body = feed.readBytes()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
            requests++
        }
        server.start()
    }

    fun stop() = server.stop(0)

    /** Points the program's update check at this server. */
    fun pointSettings() {
        System.setProperty("telronix.updateFeed", "http://${server.address.hostString}:${server.address.port}/release.json")
    }
}
