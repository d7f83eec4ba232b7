package com.telronix.ui.components

import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.IntOffset

/**
 * Where a popover panel is placed: its [offset], plus the [origin] its transforms pivot on.
 */
class PopoverSpot internal constructor(val offset: IntOffset, val origin: TransformOrigin)
