package com.telronix.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One entry of a popover menu: the [value] it stands for, the [label] shown, and an optional [icon].
 */
class PopoverChoice<T>(val value: T, val label: String, val icon: ImageVector? = null)
