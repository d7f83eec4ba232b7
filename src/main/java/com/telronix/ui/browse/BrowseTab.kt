package com.telronix.ui.browse

import androidx.compose.ui.graphics.vector.ImageVector
import com.telronix.i18n.L
import com.telronix.ui.icons.TmIcons

/** The fixed sections of the navigation. */
enum class BrowseTab(val icon: ImageVector) {
    Home(TmIcons.home),
    History(TmIcons.clock),
    Chats(TmIcons.chats);

    val label: String get() = when (this) {
        Home -> L.navHome
        History -> L.navHistory
        Chats -> L.navChats
    }

    val heading: String get() = label

    val blurb: String get() = when (this) {
        Home -> L.navHomeBlurb
        History -> L.navHistoryBlurb
        Chats -> L.navChatsBlurb
    }

    companion object {
        fun decode(name: String): BrowseTab? = entries.firstOrNull { it.name == name }
    }
}

/** The icon for a chat folder's icon name. */
fun folderIcon(name: String): ImageVector = when (name) {
    "Channels" -> TmIcons.channel
    "Groups" -> TmIcons.group
    "Private" -> TmIcons.person
    "Unread" -> TmIcons.unread
    "Favorite", "Star" -> TmIcons.star
    else -> TmIcons.folder
}
