package com.telronix.data

import java.io.File

/** What the device is short of, as far as the program can tell. */
data class DeviceFit(val shortOfMemory: Boolean = false, val shortOfStorage: Boolean = false) {
    /** Short of anything at all. */
    val any: Boolean get() = shortOfMemory || shortOfStorage

    companion object {
        val fine = DeviceFit()
    }
}

/** What the device measured; a value not measured stays null. */
data class DeviceProbe(val storageFreeBytes: Long? = null)

/** The settings the device-fit rules look at, read together. */
data class LightSettings(
    val lowStorageMode: Boolean,
    val trickplay: Boolean,
    val lighterPictures: Boolean,
    val reduceMotion: Boolean,
)

/** A setting a short device is advised to change. */
enum class Recommendation { LowStorageMode, NoSeekThumbnails, LighterPictures, ReduceMotion }

/** Decides what a device is short of and what to advise for it. */
object DeviceFitRules {
    /** Below this much free space the device counts as short of storage. */
    const val LOW_STORAGE_BYTES = 4_000_000_000L

    fun assess(probe: DeviceProbe): DeviceFit =
        DeviceFit(shortOfStorage = probe.storageFreeBytes?.let { it < LOW_STORAGE_BYTES } == true)

    /** The advice that still changes something, given the settings [now]. */
    fun recommendations(
        fit: DeviceFit,
        now: LightSettings,
        seekThumbnailsShown: Boolean,
        hasPictureSettings: Boolean,
    ): List<Recommendation> = buildList {
        if (fit.shortOfStorage && !now.lowStorageMode) add(Recommendation.LowStorageMode)
        if (fit.shortOfMemory) {
            if (seekThumbnailsShown && now.trickplay) add(Recommendation.NoSeekThumbnails)
            if (hasPictureSettings && !now.lighterPictures) add(Recommendation.LighterPictures)
            if (!now.reduceMotion) add(Recommendation.ReduceMotion)
        }
    }
}

/**
 * A fit forced for trying the device step on any machine: the system property
 * `telronix.deviceFit` set to `memory`, `storage`, `both` or `fine`.
 */
object DeviceFitOverride {
    val forced: DeviceFit?
        get() = when (System.getProperty("telronix.deviceFit")) {
            "memory" -> DeviceFit(shortOfMemory = true)
            "storage" -> DeviceFit(shortOfStorage = true)
            "both" -> DeviceFit(shortOfMemory = true, shortOfStorage = true)
            "fine" -> DeviceFit.fine
            else -> null
        }
}

/** The disk that holds a folder. */
class DiskInfo private constructor(val freeBytes: Long, val totalBytes: Long) {
    companion object {
        fun of(dir: File): DiskInfo = DiskInfo(dir.usableSpace, dir.totalSpace)
    }
}
