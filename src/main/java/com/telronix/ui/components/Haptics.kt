package com.telronix.ui.components

/**
 * Maps semantic [Haptic] events to platform haptic feedback constants and predefined effect ids.
 */
object Haptics {
    const val LONG_PRESS = 0
    const val VIRTUAL_KEY = 1
    const val KEYBOARD_TAP = 3
    const val CLOCK_TICK = 4
    const val TEXT_HANDLE_MOVE = 9
    const val GESTURE_START = 12
    const val GESTURE_END = 13
    const val CONFIRM = 16
    const val REJECT = 17
    const val TOGGLE_ON = 21
    const val TOGGLE_OFF = 22
    const val SEGMENT_TICK = 26
    const val SEGMENT_FREQUENT_TICK = 27
    /**
     * This shares the value 27 with SEGMENT_FREQUENT_TICK, but it is an SDK level, not a feedback
     * constant.
     */
    const val API_O_MR1 = 27
    const val API_R = 30
    const val API_U = 34

    /** `EFFECT_CLICK` / `EFFECT_TICK` / `EFFECT_HEAVY_CLICK`, the predefined-effect fallbacks. */
    const val EFFECT_CLICK = 0
    const val EFFECT_TICK = 2
    const val EFFECT_HEAVY_CLICK = 5

    /**
     * The raw haptic feedback constant for [event] on an [sdk]-level device, or `null` when the
     * event has no constant at that level ([Haptic.GestureEnd] below [API_R]).
     */
    fun constant(event: Haptic, sdk: Int): Int? = when (event) {
        Haptic.Tap -> VIRTUAL_KEY
        Haptic.KeyTap -> KEYBOARD_TAP
        Haptic.LongPress -> LONG_PRESS
        // Below API_R, Confirm and Reject fall back to older constants, and Reject uses the
        // heavier LONG_PRESS.
        Haptic.Confirm -> if (sdk >= API_R) CONFIRM else VIRTUAL_KEY
        Haptic.Reject -> if (sdk >= API_R) REJECT else LONG_PRESS
        Haptic.ToggleOn -> if (sdk >= API_U) TOGGLE_ON else VIRTUAL_KEY
        Haptic.ToggleOff -> if (sdk >= API_U) TOGGLE_OFF else CLOCK_TICK
        Haptic.Tick -> if (sdk >= API_U) SEGMENT_TICK else CLOCK_TICK
        // There are three tiers: the segment tick from API_U, text-handle movement from API_O_MR1,
        // and the clock tick on anything older.
        Haptic.FrequentTick -> when {
            sdk >= API_U -> SEGMENT_FREQUENT_TICK
            sdk >= API_O_MR1 -> TEXT_HANDLE_MOVE
            else -> CLOCK_TICK
        }
        Haptic.GestureStart -> if (sdk >= API_R) GESTURE_START else CLOCK_TICK
        // Below API_R there is no constant, and predefined also returns null for this event, so
        // neither path yields an effect.
        Haptic.GestureEnd -> if (sdk >= API_R) GESTURE_END else null
    }

    /**
     * The predefined effect id for [event], or `null` when it has none.
     */
    fun predefined(event: Haptic): Int? = when (event) {
        Haptic.Tap, Haptic.Confirm, Haptic.ToggleOn -> EFFECT_CLICK
        Haptic.KeyTap, Haptic.ToggleOff, Haptic.Tick, Haptic.FrequentTick, Haptic.GestureStart ->
            EFFECT_TICK
        Haptic.LongPress, Haptic.Reject -> EFFECT_HEAVY_CLICK
        Haptic.GestureEnd -> null
    }

    /**
     * Whether any haptic may fire: the user's switch is on, the device is not a television, and it
     * has a vibrator.
     */
    fun allowed(enabled: Boolean, television: Boolean, hasVibrator: Boolean): Boolean =
        enabled && !television && hasVibrator
}
