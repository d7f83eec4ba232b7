package com.telronix.ui.lock

/** What the PIN pad is for: choosing a new PIN (entered twice) or checking the stored one. */
enum class PinPurpose { Choose, Check }
