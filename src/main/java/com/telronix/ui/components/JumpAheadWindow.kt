package com.telronix.ui.components

/**
 * Core of [JumpAheadPrefetch], pure logic without Compose. Keeps a window of
 * item indices in flight relative to the viewport: one screen ahead in the
 * scroll direction and up to [behind] items behind it.
 */
class JumpAheadWindow(private val behind: Int) {

    /** Indices to stop (drop) and start (add) prefetching; [add] is in priority order. */
    class Change(val drop: List<Int>, val add: List<Int>)

    private val held = HashSet<Int>()
    private var lastFirst = -1
    private var lastLast = -1
    private var lastTotal = -1
    var forward: Boolean = true

    /**
     * Recompute the window for the given viewport bounds. Returns null when the
     * state is unchanged (or invalid and nothing was in flight).
     */
    fun update(first: Int, last: Int, total: Int): Change? {
        // An invalid viewport drops every held index and resets the last bounds, so the next valid
        // call is never seen as unchanged.
        if (first < 0 || last < first || total <= 0) {
            val drop = held.toList()
            held.clear()
            lastFirst = -1; lastLast = -1; lastTotal = -1
            return if (drop.isEmpty()) null else Change(drop, emptyList())
        }
        if (first == lastFirst && last == lastLast && total == lastTotal) return null
        // A move of the first index overrides the direction set from the scroll delta; right after
        // a reset the old direction stays.
        if (lastFirst >= 0 && first != lastFirst) forward = first > lastFirst
        lastFirst = first; lastLast = last; lastTotal = total

        // E.g. first=10, last=14, behind=3, forward: size 5, ahead 15..19 (capped at total-1),
        // behind 7..9.
        val size = last - first + 1
        // One screen's worth of items ahead in the scroll direction.
        val ahead = if (forward) {
            IntRange(last + 1, minOf(last + size, total - 1))
        } else {
            IntRange(maxOf(first - size, 0), first - 1)
        }
        // Up to `behind` items on the other side of the viewport.
        val behindStart = if (forward) {
            IntRange(maxOf(first - behind, 0), first - 1)
        } else {
            IntRange(last + 1, minOf(last + behind, total - 1))
        }

        val drop = held.filter { it !in ahead && it !in behindStart }
        held.removeAll(drop.toSet())
        // Prioritise ahead of the viewport (nearest edge first), then the slice behind it.
        val add = mutableListOf<Int>()
        // held.add skips indices already in flight; reversing puts first-1 first when going
        // backward.
        for (i in (if (forward) ahead else ahead.reversed())) if (held.add(i)) add.add(i)
        for (i in behindStart) if (held.add(i)) add.add(i)
        return Change(drop, add)
    }
}
