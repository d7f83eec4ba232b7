package com.telronix.ui.components

/** Semantic UI haptic events: what the interaction MEANS, not what it physically is. */
enum class Haptic {
    /** A standard press. */
    Tap,

    /** A character tap on an input. */
    KeyTap,

    /** A long press engaged (context menu). */
    LongPress,

    /** An action completed. */
    Confirm,

    /** A denied / rejected action. */
    Reject,

    /** A toggle switched on. */
    ToggleOn,

    /** A toggle switched off. */
    ToggleOff,

    /** A selector snapping to a new value. */
    Tick,

    /** The same selector detent on fast, repeated steps. */
    FrequentTick,

    /** A back-swipe / gesture engaging. */
    GestureStart,

    /** A back-swipe / gesture completing. */
    GestureEnd,
}
