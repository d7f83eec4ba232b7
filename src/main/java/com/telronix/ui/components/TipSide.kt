package com.telronix.ui.components

/** Where a tooltip sits relative to its anchor: above, below, or beside it. */
internal enum class TipSide { Above, Below, End }
