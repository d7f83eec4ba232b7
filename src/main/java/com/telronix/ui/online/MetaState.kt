package com.telronix.ui.online

/** A looked-up value together with whether its lookup has finished. */
class MetaState<T : Any>(
    val value: T?,
    val settled: Boolean,
) {
    /** No value yet and the lookup is still running. */
    val pending: Boolean get() = value == null && !settled
}
