package com.telronix.ui.auth

/**
 * The last QR arrival time and the gap before it.
 */
private class QrArrivals {
    /**
     * Null until set. Both fields are plain mutable values with no checks.
     */
    var lastAt: Long? = null
    var gap: Long? = null
}
