/*
 * Holds the loader's text; only the title is required, the line and overview default to empty.
 */
package com.telronix.ui.player

internal data class LoaderWords(val title: String, val line: String = "", val overview: String = "")
