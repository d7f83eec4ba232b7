package com.telronix.online

import com.telronix.data.MediaItem

/** The videos read from the service in this run, the latest last; detail pages and search find items by id through it. */
object KnownMedia {
    private val items = LinkedHashMap<String, MediaItem>()

    @Synchronized
    fun note(list: List<MediaItem>) {
        list.forEach { items.remove(it.id); items[it.id] = it }
        while (items.size > MAX) items.remove(items.keys.first())
    }

    @Synchronized
    fun all(): List<MediaItem> = items.values.toList()

    private const val MAX = 5_000
}
