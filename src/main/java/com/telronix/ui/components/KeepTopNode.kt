/*
 * Scrolls a lazy list or grid back to its exact top so a focused row near the top isn't left under
 * a partly hidden first item. The linked TopLink shares the scroll state and points at whichever
 * node is attached. The list's coordinates are stored on each layout pass, and the focused row
 * arrives through onFocusedBounds, which checks both before launching a scroll.
 */
package com.telronix.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import com.telronix.ui.theme.Motion
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Scrolls the list back to its very top when the first item is partly scrolled off and the
 * focused row would still fit inside the list once the list is at its top.
 */
internal class KeepTopNode(private var link: TopLink) : Modifier.Node(), GlobalPositionAwareModifierNode {

    private var list: LayoutCoordinates? = null
    private var job: Job? = null

    /**
     * Clears the old link only if it still points here, so another node's registration survives;
     * registers on the new link only while attached, since onAttach covers the other case.
     */
    fun relink(next: TopLink) {
        if (link.node === this) link.node = null
        link = next
        if (isAttached) next.node = this
    }

    override fun onAttach() {
        link.node = this
    }

    override fun onDetach() {
        if (link.node === this) link.node = null
        // With no stored coordinates, onFocusedBounds returns early until the next positioning
        // pass.
        list = null
        job = null
    }

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        list = coordinates
    }

    /** Receives the (possibly null) coordinates of the currently focused row. */
    fun onFocusedBounds(focused: LayoutCoordinates?) {
        if (!isAttached) return
        val listCoords = list ?: return
        if (focused == null || !listCoords.isAttached || !focused.isAttached) return

        val offset = firstOffset()
        // Acts only when item 0 is first and partly scrolled off; an unrecognised state gives
        // index -1 and never scrolls.
        if (firstIndex() != 0 || offset == 0) return
        // Skips while an earlier scroll is still running, so launches don't pile up.
        if (job?.isActive == true) return

        val top = listCoords.localPositionOf(focused, Offset.Zero).y
        // Scrolling to the top moves the row down by the offset. With top 300, height 100, offset
        // 40 and list height 500, 440 fits, so it scrolls; at list height 420 it doesn't.
        if (top + focused.size.height + offset > listCoords.size.height) return

        job = coroutineScope.launch { scrollToTop() }
    }

    private fun firstIndex(): Int = when (val s = link.state) {
        is LazyListState -> s.firstVisibleItemIndex
        is LazyGridState -> s.firstVisibleItemIndex
        else -> -1
    }

    private fun firstOffset(): Int = when (val s = link.state) {
        is LazyListState -> s.firstVisibleItemScrollOffset
        is LazyGridState -> s.firstVisibleItemScrollOffset
        else -> 0
    }

    private suspend fun scrollToTop() {
        // The television setting jumps instantly instead of animating.
        val instant = Motion.television
        when (val s = link.state) {
            is LazyListState -> if (instant) s.scrollToItem(0, 0) else s.animateScrollToItem(0, 0)
            is LazyGridState -> if (instant) s.scrollToItem(0, 0) else s.animateScrollToItem(0, 0)
        }
    }
}
