package com.telronix.ui.browse

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Which navigation groups the user opened. */
object NavGroupState {
    private val opened = MutableStateFlow<Set<NavGroup>>(emptySet())

    val open: StateFlow<Set<NavGroup>> = opened.asStateFlow()

    /** A group without a header is always open, and so is the group of the page on show. */
    fun isOpen(group: NavGroup, open: Set<NavGroup>, current: NavGroup?): Boolean =
        !group.headed || group == current || group in open

    /** Only a headed group that doesn't hold the page on show opens and closes. */
    fun canToggle(group: NavGroup, current: NavGroup?): Boolean = group.headed && group != current

    fun toggle(group: NavGroup) {
        opened.value = if (group in opened.value) opened.value - group else opened.value + group
    }
}
