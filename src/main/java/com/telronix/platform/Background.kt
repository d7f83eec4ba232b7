package com.telronix.platform

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Work that outlives the screen that started it, for the life of the program. */
object Background {
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + JobFailures.logged("Background"))
}

/** Scopes whose failed jobs are logged instead of ending the program. */
object JobFailures {
    /** Logs a failed job under [tag]. */
    fun logged(tag: String) = CoroutineExceptionHandler { _, t -> Logger.w(tag, "job failed", t) }

    /** The scope for a view model named [tag]: on the UI thread, one failure doesn't cancel the rest. */
    fun viewModelScope(tag: String): CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + logged(tag))
}
