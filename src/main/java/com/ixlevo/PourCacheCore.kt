package com.ixlevo

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The budgeted store behind the pour: a bytes-bounded LRU of finished values, a table of drawings
 * in progress, the bookkeeping that cancels the one nobody wants, and a settling delay before an
 * ask goes through.
 *
 * It knows nothing of Android; the value type and its footprint come in as parameters.
 */
class PourCacheCore<K : Any, V : Any>(
    private val budgetBytes: Long,
    private val sizeOf: (V) -> Long,
    workers: CoroutineDispatcher,
) {
    private val lock = Any()
    /**
     * Access order: every lookup, peek included, moves the key to the newest end, so iteration
     * runs from least recently used.
     */
    private val lru = LinkedHashMap<K, V>(16, 0.75f, true)
    private var bytes = 0L
    private val drawing = HashMap<K, Drawing<V>>()
    private val asking = AtomicInteger(0)

    /**
     * Everything that runs for the pour lives under here.
     * A supervisor, not a job: one drawing failing does not cancel the rest that asked with it.
     */
    private val scope = CoroutineScope(SupervisorJob() + workers)

    /** Asks currently waiting for a picture. */
    fun inFlight(): Int = asking.get()

    /** Pictures finished, and their total footprint. */
    fun size(): Int = synchronized(lock) { lru.size }
    fun bytes(): Long = synchronized(lock) { bytes }

    /**
     * The value for [key] if it is ready right now. It answers without asking: it never starts
     * a drawing.
     */
    fun peek(key: K): V? = synchronized(lock) { lru[key] }

    /** Drawings in progress. */
    fun drawingCount(): Int = synchronized(lock) { drawing.size }

    /**
     * Lets go of every finished picture. Drawings in progress are left running.
     */
    fun evictAll() {
        synchronized(lock) {
            lru.clear()
            bytes = 0L
        }
    }

    /**
     * [get], after waiting [settleMillis] first. Straight through when the value is ready, or
     * when [settleMillis] is not positive.
     */
    suspend fun request(key: K, settleMillis: Long, draw: suspend (K) -> V?): V? {
        // A ready value returns before the count and the settling delay, so only real waits show
        // in inFlight.
        peek(key)?.let { return it }
        asking.incrementAndGet()
        try {
            // If the caller is cancelled while settling, get is never reached and the finally
            // still decrements.
            if (settleMillis > 0L) delay(settleMillis)
            return get(key, draw)
        } finally {
            asking.decrementAndGet()
        }
    }

    /**
     * The value for [key]: finished already, or finished by a drawing somebody started, or
     * drawn by this call. Suspends while it draws. Every caller withdraws when it is done: the
     * drawing is cancelled only if it has no other asker left and is unfinished, and its value
     * is never stored otherwise. Null when the drawing was cancelled or ran out of memory.
     */
    suspend fun get(key: K, draw: suspend (K) -> V?): V? {
        val entry = synchronized(lock) {
            lru[key]?.let { return it }
            val entry = drawing.getOrPut(key) {
                Drawing<V>().also { fresh ->
                    // Launched, not run here: drawing under the lock would make every ask
                    // wait for the one in flight.
                    fresh.job = scope.launch { finish(key, fresh, draw) }
                }
            }
            // Counted under the same lock that created the entry, so finish, which takes the lock
            // too, sees this asker.
            entry.waiters += 1
            entry
        }
        try {
            return entry.result.await()
        } finally {
            // Runs when the await is cancelled too, which is how an abandoned drawing gets
            // cancelled.
            withdraw(key, entry)
        }
    }

    private suspend fun finish(key: K, entry: Drawing<V>, draw: suspend (K) -> V?) {
        val value = try {
            draw(key)
        } catch (e: CancellationException) {
            null
        } catch (e: OutOfMemoryError) {
            // Out of memory counts as no value, like a cancellation.
            null
        }
        // Table cleared and value stored before the result completes, so a later ask finds the
        // value in lru, not this entry.
        synchronized(lock) {
            // Only if the table still holds this entry: a withdrawn one may have been replaced.
            if (drawing[key] === entry) drawing.remove(key)
            // Stored only when somebody still waits for it.
            if (value != null && entry.waiters > 0) insert(key, value)
        }
        entry.result.complete(value)
    }

    private fun withdraw(key: K, entry: Drawing<V>) {
        // An answer already made is never retracted; the job is cancelled outside the lock.
        val job = synchronized(lock) {
            entry.waiters -= 1
            // A completed entry only loses a waiter.
            if (entry.waiters <= 0 && !entry.result.isCompleted) {
                // Last asker out of an unfinished one: withdraw the drawing whole, and forget
                // the entry, so the next ask redraws instead of joining an abandoned one.
                if (drawing[key] === entry) drawing.remove(key)
                entry.job
            } else {
                null
            }
        }
        job?.cancel()
    }

    private fun insert(key: K, value: V) {
        // bytes stays the sum of sizeOf over stored values only while sizeOf gives the same figure
        // for a value each call.
        lru.remove(key)?.let { bytes -= sizeOf(it) }
        lru[key] = value
        bytes += sizeOf(value)
        val oldest = lru.entries.iterator()
        // The value being stored is never evicted by its own insert, even when it alone
        // exceeds the budget.
        while (bytes > budgetBytes && oldest.hasNext()) {
            // With a budget of 100 holding A 40 then B 50, inserting C 30 makes 120, and A goes,
            // leaving 80. C at 150 evicts A and B and stays at 150.
            val eldest = oldest.next()
            if (eldest.key != key) {
                bytes -= sizeOf(eldest.value)
                oldest.remove()
            }
        }
    }

    private class Drawing<V> {
        val result = CompletableDeferred<V?>()

        /** This entry's job, for cancelling a drawing nobody will collect. */
        var job: Job? = null

        /** Askers currently waiting on [result]. Only guarded by the lock. */
        var waiters = 0
    }
}
