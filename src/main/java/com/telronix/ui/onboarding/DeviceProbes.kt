package com.telronix.ui.onboarding

import com.telronix.data.DeviceFit
import com.telronix.data.DeviceFitOverride
import com.telronix.data.DeviceFitRules
import com.telronix.data.DeviceProbe
import com.telronix.data.DiskInfo
import java.io.File

/**
 * Reads the device profile from what the JVM exposes: only the free space
 * under [home] is probed, everything else keeps its default.
 */
object DeviceProbes {

    fun read(home: File = File(System.getProperty("user.home") ?: ".")): DeviceProbe {
        // Zero or negative free space is reported as unknown (null), not as a full disk.
        val free = DiskInfo.of(home).freeBytes.takeIf { it > 0 }
        return DeviceProbe(storageFreeBytes = free)
    }

    /**
     * A forced override skips probing and the rules entirely.
     */
    fun fit(): DeviceFit = DeviceFitOverride.forced ?: DeviceFitRules.assess(read())
}
