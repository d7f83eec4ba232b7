package com.telronix.ui.browse

import com.telronix.i18n.L

/** Top-level nav group; [Watch] has no header row. */
enum class NavGroup {
    Watch, Chats, Folders;

    /**
     * The when is exhaustive, so adding a group without a label won't compile.
     */
    val label: String
        get() = when (this) {
            Watch -> L.navWatch
            Chats -> L.navTelegram
            Folders -> L.navFolders
        }

    val headed: Boolean get() = this != Watch
}
