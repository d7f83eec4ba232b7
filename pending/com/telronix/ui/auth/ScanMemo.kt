package com.telronix.ui.auth

import com.telronix.data.AuthState

/** State remembered across QR scans. */
internal class ScanMemo {
    var lastLink: String? = null
    /**
     * Non-null while a scan is on hold; holdScanThenEnd returns at once when this is null.
     */
    var held: AuthState.Qr? = null
    var holdId: Int = 0
}
