package com.telronix.ui.browse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow

import com.telronix.data.MediaItem
import com.telronix.data.Td
import com.telronix.online.KnownMedia

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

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
fun <T> rememberDetailBackStack(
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
