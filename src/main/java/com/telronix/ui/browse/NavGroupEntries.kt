package com.telronix.ui.browse

/** The nav entries shown under a group. */
data class NavGroupEntries(val group: NavGroup, val entries: List<NavEntry>)
