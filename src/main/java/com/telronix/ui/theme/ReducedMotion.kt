package com.telronix.ui.theme

import androidx.compose.runtime.Composable

/** Whether reduced motion is currently requested, read from [SystemMotion.reduced]. */
@Composable
fun rememberReducedMotion(): Boolean = SystemMotion.reduced.value
