package com.telronix.ui.components

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester

/**
 * Named focus jumps to registered [Spot]s, grouped by [Edge].
 *
 * Spots are added and removed as they appear and disappear; when a focused
 * Spot goes away, focus is handed back to where [enter] came from, or to
 * [returnPoint], or deferred via [giveBack] when that fails.
 */
object TvReach {
    enum class Edge { Top, Bottom }

    private val spots = mutableStateListOf<Spot>()

    /** Fallback focus target when no explicit origin is given. */
    internal var returnPoint: FocusRequester? = null

    /** The target [enter] came from, so removing the Spot returns to it. */
    private var leaveTo: FocusRequester? = null

    /** Bumped when handing focus back has to be retried later. */
    private val giveBackState = mutableIntStateOf(0)
    internal var giveBack: Int
        get() = giveBackState.intValue
        private set(value) {
            giveBackState.intValue = value
        }

    private var giveBackTo: FocusRequester? = null

    fun shown(edge: Edge): Boolean = spots.any { it.edge == edge }

    /**
     * Focus the most recently added Spot on [edge]. Saves the focused child
     * of [from] (or [returnPoint]) and remembers it so removing the Spot
     * returns there.
     */
    fun enter(edge: Edge, from: FocusRequester? = null): Boolean {
        val spot = spots.lastOrNull { it.edge == edge } ?: return false
        val back = from ?: returnPoint
        // Saved before the jump, while the child under back still holds focus; afterwards the Spot
        // has it.
        keep(back)
        // An exception counts as no jump, and leaveTo is set only when focus moved, so a failed
        // jump keeps the earlier origin.
        val went = runCatching { spot.focus.requestFocus() }.getOrDefault(false)
        if (went) leaveTo = back
        return went
    }

    internal fun add(spot: Spot) { spots.add(spot) }

    internal fun remove(spot: Spot, hadIt: Boolean) {
        spots.remove(spot)
        // leaveTo is cleared on every removal, even when the removed Spot was not focused.
        val back = takeLeaveTo() ?: returnPoint
        if (hadIt) giveBackTo(back)
    }

    internal fun giveBackTo(to: FocusRequester?) {
        // A null target or a failed restore both defer, bumping giveBack so an observer can retry
        // later.
        if (to == null || !to.putBack()) later(to)
    }

    /** Save the focused child under [at], ignoring any failure. */
    internal fun keep(at: FocusRequester?) { runCatching { at?.saveFocusedChild() } }

    internal fun FocusRequester.putBack(): Boolean =
        runCatching { restoreFocusedChild() || requestFocus() }.getOrDefault(false)

    internal fun takeLeaveTo(): FocusRequester? = leaveTo.also { leaveTo = null }

    private fun later(to: FocusRequester?) {
        giveBackTo = to
        giveBack++
    }

    /** Restore the pending target, or move focus into the content if that fails. */
    internal fun giveBackNow(manager: FocusManager) {
        val to = giveBackTo
        giveBackTo = null
        val went = to?.putBack() ?: false
        // With no pending target or a failed restore, focus moves into the content instead.
        if (!went) manager.moveFocus(FocusDirection.Enter)
    }

    class Spot(val edge: Edge, val focus: FocusRequester)
}
