/*
 * Models a browse destination as either a built-in tab or a numbered folder, each with a label,
 * heading, blurb and icon. Tab fields delegate to BrowseTab, while folders use their own name. The
 * companion turns sections into strings and back, returning null for unrecognized input.
 */
package com.telronix.ui.browse

import androidx.compose.ui.graphics.vector.ImageVector
import com.telronix.i18n.L
import com.telronix.ui.icons.TmIcons

sealed interface BrowseSection {
    val label: String
    val heading: String
    val blurb: String
    val icon: ImageVector

    /**
     * Each flag matches one specific BrowseTab and is false for every folder.
     */
    val isHome: Boolean get() = this is Tab && tab == BrowseTab.Home
    val listsVideos: Boolean get() = this is Tab && tab == BrowseTab.History
    val isChats: Boolean get() = this is Tab && tab == BrowseTab.Chats

    data class Tab(val tab: BrowseTab) : BrowseSection {
        override val label: String get() = tab.label
        override val heading: String get() = tab.heading
        override val blurb: String get() = tab.blurb
        override val icon: ImageVector get() = tab.icon
    }

    data class Folder(val id: Int, val name: String) : BrowseSection {
        override val label: String get() = name
        override val heading: String get() = name
        override val blurb: String get() = L.browseFolderBlurb
        override val icon: ImageVector get() = TmIcons.folder
    }

    companion object {
        fun of(tab: BrowseTab): BrowseSection = Tab(tab)

        // Encoded form: "tab:<name>" or "folder:<id>:<name>"; null encodes to "".
        fun encode(section: BrowseSection?): String = when (section) {
            null -> ""
            is Tab -> "tab:${section.tab.name}"
            is Folder -> "folder:${section.id}:${section.name}"
        }

        fun decode(encoded: String?): BrowseSection? {
            if (encoded.isNullOrBlank()) return null
            // Takes everything after the first colon, so "folder:7:A" gives "7:A"; with no colon
            // the body is empty.
            val body = encoded.substringAfter(':', "")
            return when {
                encoded.startsWith("tab:") -> BrowseTab.decode(body)?.let(BrowseSection::Tab)
                encoded.startsWith("folder:") -> {
                    // A missing or non-numeric id rejects the whole string, returning null.
                    val id = body.substringBefore(':').toIntOrNull() ?: return null
                    // Only the first colon is split off, so "7:A:B" yields the name "A:B"; a blank
                    // name falls back to localized text built from the id.
                    val name = body.substringAfter(':', "")
                        .ifBlank { L.browseFolderFallback(id.toString()) }
                    Folder(id, name)
                }
                else -> null
            }
        }
    }
}
