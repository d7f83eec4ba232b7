package com.telronix.ui.auth

import com.telronix.data.QrPhase

/** A QR's phase and how much of its life is left. */
class QrLife(val phase: QrPhase, val remaining: Float)
