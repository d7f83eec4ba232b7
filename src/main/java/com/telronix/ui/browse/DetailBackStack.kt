package com.telronix.ui.browse

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.telronix.data.MediaItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import com.telronix.data.Td
import com.telronix.online.KnownMedia
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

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

// Shared back-stack behavior for detail pages: entering a detail page from
// inside another one remembers where you came from, so Back returns there.

// The pending return-focus claim of the current detail entry, if any.
val LocalDetailReturn = compositionLocalOf<DetailReturn?> { null }

// How long to wait, in total, for the return target to report focus.
const val RETURN_FOCUS_WAIT_MS = 1500L

private const val FIELD = "\t"

// The saved chain is newline-separated, one entry per line. Fields are
// tab-separated: item id, `openedAs`, page label.

/**
 * Decide whether this entry took the return target's focus: wait (bounded by
 * [RETURN_FOCUS_WAIT_MS]) for [DetailReturn.done] unless it is already set,
 * then [DetailReturn.giveUp] so a later entry cannot inherit a stale claim.
 * Returns false for a null receiver.
 */
suspend fun DetailReturn?.tookFocus(): Boolean {
    val back = this ?: return false
    // If `done` is never set, the timeout ends the wait without error and `landed` decides the
    // result.
    if (!back.done) withTimeoutOrNull(RETURN_FOCUS_WAIT_MS) { snapshotFlow { back.done }.first { it } }
    // Called on success too, so the claim is always released once checked.
    back.giveUp()
    return back.landed
}


private const val DETAIL_RESTORE_WAIT_MS = 10_000L

@Composable
fun <T : Any> rememberDetailBackStack(
  vararg inputs: Any,
  itemOf: (T) -> MediaItem,
  labelOf: (T) -> String = { "" },
  rebuild: (MediaItem, String) -> T,
): DetailBackStack<T> {
  // Keyed by `inputs`, so changing them discards both the saved chain and the stack.
  val saved = rememberSaveable(*inputs) { mutableStateOf("") }
  val stack = remember(*inputs) { DetailBackStack(itemOf) }
  // Updated-state wrappers let the long-running effect use the latest lambdas without restarting
  // it.
  val labelState by rememberUpdatedState(labelOf)
  val rebuildState by rememberUpdatedState(rebuild)

  // When a fresh stack starts with a saved chain, re-resolve each saved item id
  // ("<chatId>:<messageId>") from [KnownMedia], falling back to
  // [Td.refreshMedia]; entries that cannot be resolved are skipped.
  LaunchedEffect(stack) {
    val lines = saved.value.lines().filter { it.isNotBlank() }
    // Restores only into an empty stack, so entries pushed before the restore finishes are never
    // overwritten.
    if (lines.isNotEmpty() && stack.entries.isEmpty()) {
        // Wait, bounded, for the connection before resolving items.
        withTimeoutOrNull(DETAIL_RESTORE_WAIT_MS) {
        // After the timeout, resolving goes ahead anyway and unresolvable lines are dropped.
        Td.connected.first { it }
        }
      val pages = lines
        .mapNotNull { line ->
          val parts = line.split(FIELD)
          val idParts = parts.getOrNull(0)?.split(':') ?: return@mapNotNull null
          val chatId = idParts.getOrNull(0)?.toLongOrNull() ?: return@mapNotNull null
          val messageId = idParts.getOrNull(1)?.toLongOrNull() ?: return@mapNotNull null
          // Rebuilt from the parsed numbers, so a saved id like "01:2" is looked up as "1:2".
          val id = "$chatId:$messageId"
          // Among known items matching this id (directly or via a version),
          // take the one with the most versions.
          val item = KnownMedia.all()
            .filter { m -> m.id == id || m.versions.any { it.id == id } }
            .maxByOrNull { it.versions.size }
            ?: runCatching { Td.refreshMedia(chatId, messageId) }
                .getOrNull()
            ?: return@mapNotNull null
          // A line missing the `openedAs` field falls back to the resolved item's id, and a
          // missing label becomes empty.
          DetailEntry(rebuildState(item, parts.getOrNull(2).orEmpty()), parts.getOrNull(1) ?: item.id)
        }
      stack.restore(pages)
    }
    // Mirror the live chain back into the saved string as it changes.
    snapshotFlow { stack.entries }.collect { entries ->
      saved.value = entries
        .joinToString("\n") { entry ->
          listOf(
            itemOf(entry.page).id,
            entry.openedAs,
            labelState(entry.page),
          ).joinToString(FIELD) { it.replace('\n', ' ').replace(FIELD, " ") }
        }
    }
  }

  return stack
}
