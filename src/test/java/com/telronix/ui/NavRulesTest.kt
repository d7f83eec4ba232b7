/*
 * Checks the navigation's collapsible groups and the text form that BrowseSection saves and reads
 * back. NavGroupsHolder toggles the shared NavGroupState.open set, so a change shows up in a new
 * holder built from that set. The first test toggles Folders a second time at the end, which
 * undoes its earlier change to the shared state.
 */
package com.telronix.ui

import com.telronix.ui.browse.BrowseSection
import com.telronix.ui.browse.BrowseTab
import com.telronix.ui.browse.NavGroup
import com.telronix.ui.browse.NavGroupState
import com.telronix.ui.browse.NavGroupsHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The navigation's groups and the section kept over a restart. */
class NavRulesTest {
    @Test
    fun groupsOpenAndCloseButNotAroundTheCurrentPage() {
        val holder = NavGroupsHolder(emptySet(), current = NavGroup.Chats)
        assertTrue(holder.isOpen(NavGroup.Watch))
        assertTrue(holder.isOpen(NavGroup.Chats))
        // The group holding the current page stays open and cannot be toggled.
        assertFalse(holder.canToggle(NavGroup.Chats))
        assertFalse(holder.isOpen(NavGroup.Folders))
        holder.toggle(NavGroup.Folders)
        assertTrue(NavGroupsHolder(NavGroupState.open.value, NavGroup.Chats).isOpen(NavGroup.Folders))
        // After Watch is toggled, the stored set still holds Folders alone.
        holder.toggle(NavGroup.Watch)
        assertEquals(setOf(NavGroup.Folders), NavGroupState.open.value)
        NavGroupState.toggle(NavGroup.Folders)
    }

    @Test
    fun sectionsRoundTripThroughTheirSavedForm() {
        val folder = BrowseSection.Folder(7, "a:b")
        assertEquals(folder, BrowseSection.decode(BrowseSection.encode(folder)))
        assertEquals(BrowseSection.of(BrowseTab.History), BrowseSection.decode("tab:History"))
        // An unknown tab name or a malformed folder entry decodes to null, not to a section.
        assertNull(BrowseSection.decode("tab:Nowhere"))
        assertNull(BrowseSection.decode("folder:x:y"))
    }
}
