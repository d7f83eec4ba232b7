package com.telronix.ui.browse

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/** Suspends until the state reads true, then returns that value. */
internal suspend fun awaitFirstPaint(latest: State<Boolean>): Boolean =
    snapshotFlow { latest.value } .first { it }
