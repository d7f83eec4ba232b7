package com.telronix.ui.components

/** Where a tooltip sits relative to its anchor: above, below, or beside it. */
enum class TipSide { Above, Below, End }
