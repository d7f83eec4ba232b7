package com.telronix.ui.nav

/**
 * The registered back handlers, in the order they were added.
 *
 * [handleBack] fires the most recently added *enabled* handler, so a later handler
 * always takes precedence over an earlier one.
 */
class BackStack {
    /** One registered back action with its current enabled flag. */
    class Entry(var enabled: Boolean, var onBack: () -> Unit)

    private val entries = mutableListOf<Entry>()

    internal fun add(entry: Entry) {
        entries += entry
    }

    internal fun remove(entry: Entry) {
        // Entry uses identity equality, so only this exact instance is removed.
        entries -= entry
    }

    /** Invokes the topmost enabled handler; returns false when none claims the back. */
    fun handleBack(): Boolean {
        // Disabled entries stay in the list and are skipped, so re-enabling one restores its
        // original precedence.
        val topEnabled = entries.lastOrNull { it.enabled } ?: return false
        topEnabled.onBack()
        return true
    }

    val canGoBack: Boolean get() = entries.any { it.enabled }
}
