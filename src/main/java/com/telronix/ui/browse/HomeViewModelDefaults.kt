package com.telronix.ui.browse

/** Default size limits: 400 MiB and 8 GiB. */
internal suspend fun defaultLimits(): Pair<Long, Long> = 400L * 1024 * 1024 to 8L * 1024 * 1024 * 1024
