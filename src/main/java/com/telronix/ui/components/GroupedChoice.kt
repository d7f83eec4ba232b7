package com.telronix.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** One selectable alternative: its label, optional icon, whether it is chosen, and its pick action. */
class GroupedChoice(val label: String, val icon: ImageVector?, val chosen: Boolean, val onPick: () -> Unit)
