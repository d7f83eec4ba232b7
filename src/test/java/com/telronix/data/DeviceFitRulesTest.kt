/*
 * Checks which devices are judged short of storage and which light-mode advice follows from that,
 * then checks the QR encoder's output shape. defaults is the settings state before any advice is
 * taken, and applied is the state after all of it, so the same short fit yields the full list
 * against one and nothing against the other.
 */
package com.telronix.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceFitRulesTest {
    private val defaults = LightSettings(lowStorageMode = false, trickplay = true, lighterPictures = false, reduceMotion = false)

    @Test
    fun littleFreeSpaceIsShortOfStorage() {
        // One million free bytes is short of storage, while an unknown amount (null) gives the
        // plain fine result.
        assertTrue(DeviceFitRules.assess(DeviceProbe(storageFreeBytes = 1_000_000)).shortOfStorage)
        assertEquals(DeviceFit.fine, DeviceFitRules.assess(DeviceProbe(storageFreeBytes = null)))
    }

    @Test
    fun onlyAdviceThatChangesSomethingIsGiven() {
        val short = DeviceFit(shortOfMemory = true, shortOfStorage = true)
        // Against the defaults, every one of the four kinds of advice changes something, and they
        // come out in this fixed order.
        assertEquals(
            listOf(Recommendation.LowStorageMode, Recommendation.NoSeekThumbnails, Recommendation.LighterPictures, Recommendation.ReduceMotion),
            DeviceFitRules.recommendations(short, defaults, seekThumbnailsShown = true, hasPictureSettings = true),
        )
        val applied = LightSettings(lowStorageMode = true, trickplay = false, lighterPictures = true, reduceMotion = true)
        assertEquals(emptyList<Recommendation>(), DeviceFitRules.recommendations(short, applied, true, true))
        assertEquals(emptyList<Recommendation>(), DeviceFitRules.recommendations(DeviceFit.fine, defaults, true, true))
    }

    @Test
    fun qrCodeEncodesTextAsASquareOfModules() {
        val code = QrCode.encode("https://example.org/privacy/", QrCode.Ecc.Medium)!!
        // QR symbols grow from 21 modules a side in steps of 4, so any valid size leaves a
        // remainder of 0.
        assertEquals(0, (code.size - 21) % 4)
        // The three finder patterns have dark corners.
        assertTrue(code[0, 0] && code[code.size - 1, 0] && code[0, code.size - 1])
    }
}
