package com.telronix.data

import java.net.NetworkInterface

/** The connection to the service, as TDLib reports it. */
enum class Link { Starting, WaitingForNetwork, ConnectingToProxy, Connecting, Updating, Ready }

/** What the program has seen of the line to the service in this run. */
enum class Evidence { NeverReached, ReachedBefore }

/** The step a connection is at, as the user is told it. */
enum class ConnectStep { Starting, WaitingForNetwork, ConnectingToProxy, Connecting, CatchingUp, Opening }

/** The likeliest reason a connection doesn't come up. */
enum class ConnectHint { Offline, CaptivePortal, ProxyNotAnswering, Vpn, MaybeBlocked, NotAnswering }

/** One thing known about the network this machine is on. */
enum class NetworkNote { None, WiFi, Mobile, Roaming, Other, Vpn, Portal, Unchecked }

/** This machine's network, read from its interfaces. */
data class NetworkFacts(val online: Boolean, val wifi: Boolean, val vpn: Boolean) {
    companion object {
        fun read(): NetworkFacts {
            val up = runCatching {
                NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
            }.getOrDefault(emptyList())
            fun named(vararg prefixes: String) = up.any { i -> prefixes.any { i.name.startsWith(it) } }
            return NetworkFacts(
                online = up.any { it.inetAddresses.hasMoreElements() },
                wifi = named("wl", "wifi"),
                vpn = named("tun", "tap", "wg", "ppp", "utun"),
            )
        }
    }
}

/** What to tell the user while the connection is not ready. */
object ConnectAdvice {
    fun networkNotes(network: NetworkFacts): List<NetworkNote> = when {
        !network.online -> listOf(NetworkNote.None)
        else -> listOfNotNull(
            if (network.wifi) NetworkNote.WiFi else NetworkNote.Other,
            NetworkNote.Vpn.takeIf { network.vpn },
        )
    }

    fun step(link: Link): ConnectStep = when (link) {
        Link.Starting -> ConnectStep.Starting
        Link.WaitingForNetwork -> ConnectStep.WaitingForNetwork
        Link.ConnectingToProxy -> ConnectStep.ConnectingToProxy
        Link.Connecting -> ConnectStep.Connecting
        Link.Updating -> ConnectStep.CatchingUp
        Link.Ready -> ConnectStep.Opening
    }

    fun hint(link: Link, network: NetworkFacts, proxyOn: Boolean, evidence: Evidence): ConnectHint = when {
        !network.online || link == Link.WaitingForNetwork -> ConnectHint.Offline
        proxyOn || link == Link.ConnectingToProxy -> ConnectHint.ProxyNotAnswering
        network.vpn -> ConnectHint.Vpn
        evidence == Evidence.NeverReached -> ConnectHint.MaybeBlocked
        else -> ConnectHint.NotAnswering
    }

    /** Whether a proxy may help: only while none is on and the service seems out of reach. */
    fun suggestsProxy(hint: ConnectHint, proxyOn: Boolean): Boolean =
        !proxyOn && (hint == ConnectHint.MaybeBlocked || hint == ConnectHint.NotAnswering)

    /** Whether something is still being waited on: the connection isn't up. */
    fun waiting(auth: AuthState, link: Link): Boolean = link != Link.Ready || auth == AuthState.Connecting
}

/** Whether a sign-in step means the session ended elsewhere rather than never began. */
object SessionCheck {
    fun endedElsewhere(signedOut: Boolean, owned: Boolean): Boolean = signedOut && owned
}

/** A proxy the service knows, and whether it is the one in use. */
data class ProxyEntry(val id: Int, val server: String, val port: Int, val kind: String, val enabled: Boolean)
