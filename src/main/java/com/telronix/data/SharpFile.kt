package com.telronix.data

import java.io.File

/** Fetches the local file for the [larger] URL. */
internal suspend fun sharpFile(
    fetch: suspend (String) -> File,
    larger: String,
): File = fetch(larger)
