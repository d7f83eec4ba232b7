package com.telronix.ui.browse

import com.telronix.data.Failures
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Runs keyed fetches in [scope], at most [parallel] at a time, retries failed
 * ones along [RETRY_WAITS_MS], and reports through [stalled] when fetches are
 * waiting for a first answer and nothing has progressed for [stallMs].
 */
class HomeFetches(
    private val scope: CoroutineScope,
    private val parallel: Int,
    private val clock: () -> Long,
    private val stallMs: Long = STALL_MS,
) {
    private val gate = Semaphore(parallel)

    /** State of one asked key. */
    private class Entry {
        var job: Job? = null
        var running = false
        var again = false
        var answeredAt = -1L
        var tries = 0
        var failed = false
        var fetch: (suspend () -> Outcome)? = null
    }

    private val entries = HashMap<String, Entry>()
    private var pending = 0
    private var lastProgress = 0L
    private var watchdog: Job? = null

    private val _stalled = MutableStateFlow(false)
    val stalled: StateFlow<Boolean> = _stalled.asStateFlow()

    private val _busy = MutableStateFlow(false)
    /** True while any fetch is pending. */
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** How many fetches actually started. */
    var started = 0
        private set

    /** The key has no fetch in flight and was either answered or left failed. */
    fun settled(key: String): Boolean {
        val e = entries[key] ?: return false
        return e.job == null && (e.answeredAt >= 0L || e.failed)
    }

    /** The key's last round ended failed. */
    fun isFailed(key: String): Boolean = entries[key]?.failed == true

    /** Keys that ended failed and have no fetch in flight. */
    fun failedKeys(): List<String> =
        entries.filterValues { it.failed && it.job == null }.keys.toList()

    /**
     * Ask for one key. [before] and [fetch] run in [scope], not in the
     * caller's job.
     *
     * [fresh] asks again for a key that is already settled; while a fetch for
     * it is running, it asks once more after that fetch ends. [minGapMs]
     * spaces the next fetch after the last answer.
     */
    fun ask(
        key: String,
        fresh: Boolean = false,
        minGapMs: Long = 0,
        before: (suspend () -> Unit)? = null,
        fetch: suspend () -> Outcome,
    ) {
        val e = entries.getOrPut(key) { Entry() }
        e.fetch = fetch
        if (e.job != null) {
            // Already going: a fresh ask during the fetch is repeated once it ends.
            if (fresh && e.running) e.again = true
            return
        }
        // Answered or failed keys are only fetched again when asked fresh.
        if (!fresh && (e.answeredAt >= 0L || e.failed)) return
        if (fresh) {
            // Resetting tries starts the retry ladder over from its first wait.
            e.tries = 0
            e.failed = false
        }
        val wait =
            if (minGapMs > 0 && e.answeredAt >= 0L)
                (e.answeredAt + minGapMs - clock()).coerceAtLeast(0)
            else 0L
        launch(key, e, wait, before)
    }

    /**
     * The key was answered outside [ask]: record the answer time unless a
     * fetch for it is in flight.
     */
    fun answered(key: String) {
        val e = entries.getOrPut(key) { Entry() }
        // An in-flight fetch records its own answer time when it settles.
        if (e.job == null) e.answeredAt = clock()
    }

    /** Asks every failed key again, fresh, and returns those keys. */
    fun retryFailed(): List<String> {
        val keys = failedKeys()
        for (k in keys) {
            val e = entries[k] ?: continue
            val f = e.fetch ?: continue
            ask(k, fresh = true, before = null, fetch = f)
        }
        return keys
    }

    /** Drops a key. A pending fetch that is not running yet is cancelled;
     *  a running one is left to finish. */
    fun forget(key: String) {
        val e = entries.remove(key) ?: return
        // A running fetch finishes, but settle finds the entry gone and records nothing.
        if (e.running) return
        // done clears e.job first, so the completion handler no longer matches and pending is
        // decremented only once.
        e.job?.let { it.cancel(); done(e) }
    }

    fun clear() {
        entries.values.forEach { e -> e.job?.let { e.job = null; it.cancel() } }
        entries.clear()
        pending = 0
        _busy.value = false
        _stalled.value = false
        watchdog?.cancel()
        watchdog = null
    }

    private fun launch(
        key: String,
        e: Entry,
        waitMs: Long,
        before: (suspend () -> Unit)?,
    ) {
        pending++
        _busy.value = true
        // The stall clock restarts when work starts from idle, or for a key
        // without an answer yet while not stalled.
        if (pending == 1 || (e.answeredAt < 0L && !_stalled.value)) {
            lastProgress = clock()
        }
        startWatchdog()
        // LAZY, so e.job is set before the body can complete and the
        // completion handler below can match it.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            var outcome: Outcome = Outcome.Failed()
            try {
                if (waitMs > 0) delay(waitMs)
                before?.invoke()
                gate.withPermit {
                    e.running = true
                    started++
                    outcome = try {
                        // This reads e.fetch at run time, so the latest ask's fetch is used. A
                        // missing fetch counts as answered.
                        e.fetch?.invoke() ?: Outcome.Done
                    } catch (ce: CancellationException) {
                        // Cancellation from forget or clear must not become a Failed outcome that
                        // would start a retry.
                        throw ce
                    } catch (t: Throwable) {
                        Outcome.of(t)
                    }
                }
            } finally {
                // This is cleared even on cancellation, so forget does not treat a cancelled entry
                // as running.
                e.running = false
            }
            settle(key, e, outcome, before)
        }
        e.job = job
        job.invokeOnCompletion { cause ->
            // A job that ended by cancellation or failure never reached
            // settle: count it done here, or busy stays true.
            if (cause != null && e.job === job) done(e)
        }
        job.start()
    }

    private fun settle(
        key: String,
        e: Entry,
        outcome: Outcome,
        before: (suspend () -> Unit)?,
    ) {
        // done comes first so a relaunch below counts as a new pending job. This job's completion
        // handler then finds e.job replaced or null.
        done(e)
        lastProgress = clock()
        _stalled.value = false
        // Forgotten or replaced by a newer entry: nothing more to record.
        if (entries[key] !== e) return
        when (outcome) {
            Outcome.Done -> {
                e.answeredAt = clock()
                e.tries = 0
                e.failed = false
            }
            is Outcome.Failed -> {
                e.tries++
                // A pending fresh ask skips the retry ladder and is fired below.
                if (e.tries <= RETRY_WAITS_MS.size && !e.again) {
                    // Retry along the ladder; the server's asked wait is the floor.
                    launch(key, e, maxOf(outcome.waitMs, RETRY_WAITS_MS[e.tries - 1]), before)
                    return
                }
                // With a fresh ask pending, the key is not marked failed because it is fired again
                // below.
                e.failed = !e.again
            }
        }
        if (e.again) {
            e.again = false
            launch(key, e, 0, before)
        }
    }

    private fun done(e: Entry) {
        // This makes done count each job at most once, whichever of settle, forget or the
        // completion handler comes first.
        if (e.job == null) return
        e.job = null
        // Jobs cancelled by clear find e.job null and return above; the count is still kept from
        // going below zero.
        pending = (pending - 1).coerceAtLeast(0)
        if (pending == 0) {
            _busy.value = false
            _stalled.value = false
        }
    }

    private fun startWatchdog() {
        if (watchdog?.isActive == true) return
        watchdog = scope.launch {
            // The loop ends when nothing is pending. The next launch starts a new watchdog.
            while (pending > 0) {
                delay(WATCH_TICK_MS)
                // Stalled: a fetch still waits for its first answer and
                // nothing has progressed for stallMs. Failed keys are retried.
                val waiting = entries.values.any { it.job != null && it.answeredAt < 0L }
                // The check on stalled makes retryFailed run once per stall. settle and done clear
                // the flag.
                if (waiting && clock() - lastProgress >= stallMs && !_stalled.value) {
                    _stalled.value = true
                    retryFailed()
                }
            }
        }
    }

    /**
     * What one fetch got back. [Done] settles the key; [Failed] leaves it to
     * be retried, with [Failed.waitMs] the server's flood wait if it gave one.
     */
    sealed class Outcome {
        data object Done : Outcome()
        data class Failed(val waitMs: Long = 0) : Outcome()

        companion object {
            /** A thrown failure as [Failed], carrying its flood wait if any. */
            fun of(failure: Throwable): Failed =
                Failed((Failures.floodWaitSeconds(failure.message) ?: 0) * 1_000L)
        }
    }

    companion object {
        /** How long nothing may progress while fetches wait before [stalled] is set. */
        const val STALL_MS = 4_000L
        private const val WATCH_TICK_MS = 500L

        /** Waits before each retry of a failed key; after the last one the key stays failed. */
        val RETRY_WAITS_MS = longArrayOf(5_000L, 20_000L, 60_000L)
    }
}
