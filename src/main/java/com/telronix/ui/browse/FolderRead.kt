package com.telronix.ui.browse

/** What the page knows about a folder's own contents. */
enum class FolderRead { Loading, NotLoaded, Loaded }
