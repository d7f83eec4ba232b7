package com.telronix.ui.components

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Height reserved at the bottom for floating chrome; 0.dp unless provided.
val LocalBottomChrome: ProvidableCompositionLocal<Dp> = compositionLocalOf { 0.dp }
