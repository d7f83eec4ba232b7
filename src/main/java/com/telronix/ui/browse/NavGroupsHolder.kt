/*
 * Holds a fixed set of open groups and the current group, and passes them to NavGroupState for
 * open checks and toggling.
 */
package com.telronix.ui.browse

class NavGroupsHolder(
    private val open: Set<NavGroup>,
    private val current: NavGroup?,
) {
    fun isOpen(group: NavGroup): Boolean = NavGroupState.isOpen(group, open, current)

    fun canToggle(group: NavGroup): Boolean = NavGroupState.canToggle(group, current)

    fun toggle(group: NavGroup) {
        // A group that cannot be toggled is silently left unchanged.
        if (canToggle(group)) NavGroupState.toggle(group)
    }
}
