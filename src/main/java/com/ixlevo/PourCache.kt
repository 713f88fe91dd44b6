package com.ixlevo

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive

object PourCache {
    // Settle delay passed with each render request.
    const val SETTLE_MILLIS = 120L

    // Byte budget for cached renders (48 MiB).
    const val BUDGET_BYTES: Long = 48L * 1_048_576

    private val core = PourCacheCore<PourKey, ImageBitmap>(
        budgetBytes = BUDGET_BYTES,
        sizeOf = { image -> image.width.toLong() * image.height * 4 },
        // At most two renders run at once.
        workers = Dispatchers.Default.limitedParallelism(2),
    )

    private val installed = AtomicBoolean(false)

    private val cards = AtomicInteger()

    // Open asks plus the renders the core still has in flight.
    fun inFlight(): Int = cards.get() + core.inFlight()

    fun peek(key: PourKey): ImageBitmap? = core.peek(key)

    suspend fun render(key: PourKey): ImageBitmap? = core.request(key, SETTLE_MILLIS, ::draw)

    fun evictAll() {
        core.evictAll()
    }

    /**
     * Each Ask raises inFlight until done() is called. An Ask never closed keeps it raised.
     */
    fun ask(): Ask {
        cards.incrementAndGet()
        return Ask()
    }

    // Registers the memory-pressure callbacks once per process.
    fun install(app: Context) {
        // Only the first caller registers. Later calls, from any thread, return here.
        if (!installed.compareAndSet(false, true)) return
        app.registerComponentCallbacks(object : android.content.ComponentCallbacks2 {
            // Evicts on running-low, running-critical and background-or-worse levels.
            override fun onTrimMemory(level: Int) {
                // UI-hidden and running-moderate levels keep the cache.
                if (level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL ||
                    level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ||
                    level >= android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND
                ) evictAll()
            }

            override fun onLowMemory() = evictAll()

            override fun onConfigurationChanged(newConfig: android.content.res.Configuration) = Unit
        })
    }

    // Renders the key's pixels; the callback checks for cancellation while the render runs.
    private suspend fun draw(key: PourKey): ImageBitmap? {
        // Captured here so the yield callback checks this coroutine's job wherever Pour calls it.
        // ensureActive throws CancellationException to abort the render.
        val ctx = coroutineContext
        val pixels = Pour.render(
            id = key.id,
            category = key.category,
            widthPx = key.widthPx,
            heightPx = key.heightPx,
            density = key.density.toDouble(),
            dark = key.dark,
            grayed = key.grayed,
            nextLine = key.nextLine,
            checkCancel = { ctx.ensureActive() },
        ) ?: return null
        // The pixel array must hold widthPx × heightPx entries, or createBitmap throws.
        val bitmap = Bitmap.createBitmap(pixels, key.widthPx, key.heightPx, Bitmap.Config.ARGB_8888)
        // Marks the bitmap opaque, so its alpha channel is ignored when drawn.
        bitmap.setHasAlpha(false)
        return bitmap.asImageBitmap()
    }

    class Ask internal constructor() {
        private val open = AtomicBoolean(true)

        fun done() {
            // The compare-and-set makes repeated done() calls decrement only once.
            if (open.compareAndSet(true, false)) cards.decrementAndGet()
        }
    }
}
