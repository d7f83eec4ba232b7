package com.telronix.ui.onboarding

/**
 * Where the user is in the flow.
 *
 * [groups] holds the size of each group of screens; [index] counts across all
 * of them, so [total] is their sum.
 */
public data class FlowPosition(val index: Int, val groups: List<Int>) {
    val total: Int get() = groups.sum()
    /**
     * With no groups the total is 0, so only index -1 counts as last.
     */
    val isLast: Boolean get() = index == total - 1
}
