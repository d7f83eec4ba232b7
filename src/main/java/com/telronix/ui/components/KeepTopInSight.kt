package com.telronix.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.onFocusedBoundsChanged
import androidx.compose.ui.Modifier

/**
 * Keeps the top of the focused item in sight while [state] scrolls.
 * Returns the modifier unchanged when [enabled] is false.
 */
fun Modifier.keepTopInSight(state: LazyListState, enabled: Boolean = true): Modifier =
    if (!enabled) this else keepTopInSight(TopLink(state))

/** Overload for [LazyGridState]. */
fun Modifier.keepTopInSight(state: LazyGridState, enabled: Boolean = true): Modifier =
    if (!enabled) this else keepTopInSight(TopLink(state))

/**
 * One link serves both modifiers, so focused-bounds changes reach the same object the node holds,
 * and the link must also work as the focused-bounds callback.
 */
private fun Modifier.keepTopInSight(link: TopLink): Modifier =
    this
        .then(KeepTopElement(link))
        .then(Modifier.onFocusedBoundsChanged(link)) // the link also receives focused-bounds changes
