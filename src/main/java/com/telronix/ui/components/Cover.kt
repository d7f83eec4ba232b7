package com.telronix.ui.components

/** A locally-rendered cover: its title, episode number, colour pair index and chat initial. */
data class Cover(
    val title: String,
    val number: Int?,
    val pair: Int,
    val chatInitial: String? = null,
)
