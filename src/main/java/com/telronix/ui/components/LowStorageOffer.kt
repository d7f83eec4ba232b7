/*
 * Holds a mode string, a byte window, an on flag and a turn-on callback.
 */
package com.telronix.ui.components

class LowStorageOffer(val mode: String, val windowBytes: Long, val on: Boolean, val onTurnOn: () -> Unit)
