package com.telronix

import com.telronix.cast.CastDevice
import com.telronix.data.AuthState
import com.telronix.data.SettingsStore
import com.telronix.data.Td
import com.telronix.platform.VideoEngine
import com.telronix.stubs.StandInCast
import com.telronix.stubs.StandInEngine
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.drinkless.tdlib.JsonClient

/** The one [Td] of the test run, over the messaging-service stand-in, brought to a sign-in state; the player plays through the engine stand-in and casts to the cast-device stand-ins. */
object TdKit {
    init {
        VideoEngine.factory = ::StandInEngine
        CastDevice.factory = { StandInCast.devices }
    }

    /** An example mobile number the stand-in accepts. */
    const val PHONE = "+447400123456"

    val home: File = Files.createTempDirectory("telronix-td").toFile().also {
        System.setProperty("telronix.home", it.path)
        System.setProperty("telronix.library", File(it, "library").apply { mkdirs() }.path)
    }
    val settings = SettingsStore(File(home, "settings.properties"))

    fun await(what: (AuthState) -> Boolean): AuthState = runBlocking { withTimeout(15_000) { Td.auth.first(what) } }

    /** At the choice of sign-in method. */
    fun signedOut() {
        Td.start(settings)
        if (await { it != AuthState.Connecting } is AuthState.Ready) runBlocking { Td.logOut() }
        if (await { it != AuthState.Connecting } !is AuthState.ChooseMethod) Td.chooseAgain()
        await { it == AuthState.ChooseMethod }
    }

    fun signedIn() {
        Td.start(settings)
        if (await { it != AuthState.Connecting } is AuthState.Ready) return
        signedOut()
        Td.usePhone()
        runBlocking { Td.sendPhone(PHONE) }
        await { it is AuthState.Code }
        runBlocking { Td.sendCode(JsonClient.lastCode()!!) }
        await { it == AuthState.Ready }
        runBlocking { settings.setSetupDone(true) }
    }
}
