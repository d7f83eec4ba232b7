package com.telronix.data

import java.io.File

/** Best-effort local file fetch - null on any failure. */
internal suspend fun onlineFile(fetch: suspend () -> File): File? =
    runCatching { fetch() }.getOrNull()
