/*
 * Publishes a SheetHost to composables below any provider; reads are null without one.
 */
@file:JvmName("SheetHostKt")

package com.telronix.ui.components

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalSheetHost: ProvidableCompositionLocal<SheetHost?> = staticCompositionLocalOf { null }
