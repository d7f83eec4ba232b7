/*
 * Holds browse chats, account and folder load state, and reports each folder's read status.
 */
package com.telronix.ui.browse

import com.telronix.data.Account
import com.telronix.data.ChatSummary

data class BrowseData(
    val chats: List<ChatSummary>,
    val account: Account? = null,
    val foldersPending: Boolean = false,
    val foldersFailed: Set<Int> = emptySet(),
) {
    fun folderRead(folderId: Int): FolderRead = when {
        // Failure takes precedence over pending for that folder.
        folderId in foldersFailed -> FolderRead.NotLoaded
        foldersPending -> FolderRead.Loading
        else -> FolderRead.Loaded
    }
}
