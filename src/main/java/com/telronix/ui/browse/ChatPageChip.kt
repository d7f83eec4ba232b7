package com.telronix.ui.browse

import androidx.compose.ui.graphics.vector.ImageVector
import com.telronix.i18n.L

/**
 * A chip on the chat page: either a chat filter or a chat folder.
 */
sealed interface ChatPageChip {
    val label: String
    val icon: ImageVector

    data class Filter(val filter: ChatFilter) : ChatPageChip {
        /**
         * The All filter shows its own label instead of filter.label.
         */
        override val label: String get() = if (filter == ChatFilter.All) L.browseFilterAllChats else filter.label
        override val icon: ImageVector get() = filter.icon
    }

    data class Folder(
        val folder: BrowseSection.Folder,
        val iconName: String = "",
    ) : ChatPageChip {
        override val label: String get() = folder.name
        /**
         * iconName defaults to empty, so a folder with no icon name still gets one from
         * folderIcon.
         */
        override val icon: ImageVector get() = folderIcon(iconName)
    }
}
