package com.telronix.data

/** The kind of device the program runs on; the layouts differ per form. */
enum class DeviceForm { Phone, Tv, Desktop }
