package com.telronix.ui.browse

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.telronix.data.MediaItem

/**
 * The library's detail overlay as plain state: which [DetailEntry]s are open, nothing
 * else.
 *
 * Navigation is **one axis, tree shaped.** Where the thing you open already has a place
 * on the axis, the axis bends round it. Where it has none, the axis gains a page.
 *
 * Every page carries the [DetailEntry.openedAs] id of the item that opened it and the
 * [DetailEntry.returnTo] memory, which are what make [push] able to bend the axis.
 * The whole path is capped at [cap] pages; the oldest page is dropped first.
 */
class DetailBackStack<T : Any>(
    private val itemOf: (T) -> MediaItem,
    private val cap: Int = MAX_PAGES,
) {
    var entries: List<DetailEntry<T>> by mutableStateOf(emptyList())
        private set

    val top: DetailEntry<T>? get() = entries.lastOrNull()

    /** Whether ◀ currently steps anywhere. */
    val canGoBack: Boolean get() = entries.size > 1

    /** Open from the grid, or jump straight to a page: one entry, no trail. */
    fun open(page: T) {
        // The entry's openedAs is the item's own id, so a later push of the same item finds this
        // entry.
        entries = listOf(DetailEntry(page, itemOf(page).id))
    }

    /**
     * Follow a link. An item that already has a place on the axis (the same video, any
     * version, or the same opening id) bends the axis back to it: the entries after it
     * are dropped and it remembers the entry that followed it in [DetailEntry.returnTo].
     * Reaching the top entry again changes nothing. An item with no place on the axis
     * adds a page, keeping at most [cap] pages.
     */
    fun push(page: T) {
        val stack = entries
        if (stack.isEmpty()) {
            open(page); return
        }
        val item = itemOf(page)
        // The first match wins, so an item matching several entries bends the axis to the oldest
        // of them.
        val at = stack.indexOfFirst { sameVideo(itemOf(it.page), item) || it.openedAs == item.id }
        // With cap 10 and ten pages open, a new page makes eleven, and takeLast drops the oldest
        // one.
        entries = when {
            // The item is already on top, so the same list is kept and nothing changes.
            at == stack.lastIndex -> stack
            // Here at is below the top, so stack[at + 1] exists. The matched entry keeps its own
            // page rather than the pushed one; only its returnTo changes.
            at >= 0 -> stack.take(at) +
                stack[at].copy(returnTo = DetailReturn(stack[at + 1].openedAs))
            else -> (stack + DetailEntry(page, item.id)).takeLast(cap)
        }
    }

    /**
     * Swap the top entry's page in place, keeping its place on the axis.
     *
     * [DetailEntry.openedAs] keeps pointing at the original item — it is a stable entry
     * identity.
     */
    fun turn(page: T) {
        val top = top ?: return open(page)
        // The copy keeps openedAs and returnTo, so push still finds this entry by the id it was
        // first opened as.
        entries = entries.dropLast(1) + top.copy(page = page)
    }

    /**
     * ◀: step back to the previous entry. Returns whether the back step was taken; at
     * the root there is nothing to climb to and the entry is closed outright.
     */
    fun back(): Boolean {
        val stack = entries
        // With one entry or none there is no previous entry to step to, so the overlay closes and
        // false is returned.
        if (stack.size <= 1) {
            entries = emptyList(); return false
        }
        val closing = stack.last()
        // The entry stepped back onto remembers the page just closed; that page is dropped.
        entries = stack.dropLast(2) + stack[stack.size - 2].copy(returnTo = DetailReturn(closing.openedAs))
        return true
    }

    fun clear() {
        entries = emptyList()
    }

    /** Seed a restored trail. Only applied while nothing is open, so a live trail is
     * never clobbered. */
    fun restore(pages: List<DetailEntry<T>>) {
        // takeLast keeps only the newest cap pages of a longer restored trail.
        if (entries.isEmpty()) entries = pages.takeLast(cap)
    }

    companion object {
        /** The most a trail keeps by default: the current page plus nine. */
        const val MAX_PAGES = 10

        /**
         * Same video if the ids are equal, or if one of them lists the other among its
         * [com.telronix.data.MediaItem.versions]. Single hop only.
         */
        fun sameVideo(a: MediaItem, b: MediaItem): Boolean =
            a.id == b.id ||
                a.versions.any { it.id == b.id } ||
                b.versions.any { it.id == a.id }
    }
}
