package com.telronix.ui.onboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * The intro's position, in pages. A page holds the steps shown together on one screen.
 */
class SetupState private constructor(
	val pages: List<List<SetupStep>>,
	start: Int,
	ignored: Unit,
) {
	/** The single-step form takes a flat list, one step per page. */
	constructor(steps: List<SetupStep>, start: Int = 0) : this(steps.map { listOf(it) }, start, Unit)

	init {
		// Empty pages are rejected too, because step reads page.first().
		require(pages.isNotEmpty() && pages.none(List<SetupStep>::isEmpty)) {
			"a setup with no steps is not shown"
		}
	}

	/** Every step, in page order. */
	val steps: List<SetupStep> = pages.flatten()

	/**
	 * An out-of-range start is clamped, so start 5 with three pages opens on page 2.
	 */
	var index: Int by mutableIntStateOf(start.coerceIn(0, pages.lastIndex))
		private set

	/** The steps on the current page, rendered together. */
	val page: List<SetupStep> get() = pages[index]

	/** The lead of the current page. */
	val step: SetupStep get() = page.first()

	val isFirst: Boolean get() = index == 0
	val isLast: Boolean get() = index == pages.lastIndex

	/** "Skip all" isn't offered on the last page. */
	val canSkipAll: Boolean get() = !isLast

	/**
	 * Advances a page. It returns false and changes nothing on the last page.
	 */
	fun next(): Boolean {
		if (isLast) return false
		index++
		return true
	}

	/** Steps back a page; false when already on the first. */
	fun back(): Boolean {
		if (isFirst) return false
		index--
		return true
	}

	companion object {
		/**
		 * The Unit argument keeps this constructor apart from the flat-list one, since both take a
		 * List.
		 */
		fun paged(pages: List<List<SetupStep>>, start: Int = 0) = SetupState(pages, start, Unit)
	}
}
