package com.telronix.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.telronix.data.MediaItem
import com.telronix.data.PromoCovers

/**
 * Process-wide set of the keys of every loaded catalog's flagged promotional cover images.
 * Keys accumulate across catalogs until an explicit [clear].
 */
object PromoCoverBook {
    const val MAX_KEYS = 2048

    // Insertion-ordered so that, past MAX_KEYS, the oldest keys are evicted first.
    // The lock makes observe's read-modify-write and clear atomic.
    private val lock = Any()
    private val held = LinkedHashSet<Long>()
    private var keys by mutableStateOf<Set<Long>>(emptySet())

    /**
     * Enrolls a loaded catalog's flagged promo covers (additive). Catalogs with fewer than 3 items
     * are ignored.
     */
    fun observe(items: Collection<MediaItem>) {
        if (items.size < 3) return
        val found = PromoCovers.of(items).flagged
        if (found.isEmpty()) return
        synchronized(lock) {
            // Returning without writing keys spares observers a recomposition, and it releases the
            // lock.
            if (held.containsAll(found)) return      // nothing new: no state churn
            // Remove then add moves an existing key to the most recent end.
            for (k in found) { held.remove(k); held.add(k) }
            if (held.size > MAX_KEYS) {
                // Drops the oldest keys first. Example: 2050 held keys evict the first 2.
                repeat(held.size - MAX_KEYS) { held.remove(held.first()) }
            }
            // Publishes a copy, so readers in isPromo never see held mid-change and need no lock.
            keys = held.toSet()
        }
    }

    fun isPromo(bytes: ByteArray?): Boolean {
        // Read once, so the emptiness check and the lookup use the same set.
        val ks = keys
        if (ks.isEmpty() || bytes == null || bytes.isEmpty()) return false
        return PromoCovers.keyOf(bytes) in ks
    }

    /** Forgets every enrolled key. */
    fun clear() {
        synchronized(lock) { held.clear(); keys = emptySet() }
    }
}

/**
 * Whether [mini] is a flagged promotional cover image.
 */
@Composable
fun rememberIsPromoCover(mini: ByteArray?): Boolean {
    if (mini == null || mini.isEmpty() || !PromoCoverBook.isPromo(mini)) return false
    return remember(mini) { true }
}
