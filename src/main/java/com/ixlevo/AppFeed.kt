package com.ixlevo

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The app-wide event feed. [start] shows the newest copy on the device (the offline copy, else
 * the bundled one), then fetches the live feed and keeps it as the offline copy.
 */
object AppFeed {
    private const val FILE_NAME = "managed-feed.json"

    /** Null until a copy has loaded. */
    var state by mutableStateOf<FeedState?>(null)
        private set

    /** True while neither a stored, bundled nor live copy could be loaded. */
    var failed by mutableStateOf(false)
        private set

    private val transport: Transport = HttpTransport()
    // One thread, so the local copy always loads before the first fetch, and fetches never overlap.
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "app-feed").apply { isDaemon = true } }
    private val running = AtomicBoolean(false)
    private var started = false
    private lateinit var url: String
    private lateinit var key: String
    private lateinit var store: AtomicStore

    @Synchronized
    fun start(context: Context) {
        if (!started) {
            started = true
            val app = context.applicationContext
            url = app.getString(R.string.feed_url)
            key = app.getString(R.string.feed_apikey)
            val file = File(app.filesDir, FILE_NAME)
            store = AtomicStore(file)
            worker.execute { loadLocal(app, file) }
        }
        requestRefresh()
    }

    /** Fetches the live feed again; does nothing while a fetch runs. */
    fun requestRefresh() {
        if (!running.compareAndSet(false, true)) return
        state = state?.copy(refreshing = true)
        worker.execute { refresh() }
    }

    private fun loadLocal(context: Context, file: File) {
        val stored = runCatching { store.read()?.let(ManagedFeedDecoder::decodeStrict) }.getOrNull()
        if (stored != null) {
            state = FeedState(stored, DataSource.OFFLINE_COPY, Instant.ofEpochMilli(file.lastModified()), running.get())
            return
        }
        val bundled = runCatching {
            ManagedFeedDecoder.decodeStrict(context.assets.open(FILE_NAME).use { it.readBytes() })
        }.getOrNull()
        if (bundled == null) {
            failed = true
            return
        }
        // The bundled copy dates from the app's install or last update.
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        state = FeedState(bundled, DataSource.BUNDLED, Instant.ofEpochMilli(installed), running.get())
    }

    private fun refresh() {
        val error = try {
            val response = transport.get(url, key)
            if (response.status == 200) {
                val feed = ManagedFeedDecoder.decodeNetwork(response.body)
                // A copy that cannot be stored still shows; the next start falls back further.
                runCatching { store.write(feed.acceptedJson.toByteArray()) }
                state = FeedState(feed, DataSource.LIVE, AppClock.now())
                failed = false
                null
            } else RefreshError.SERVER
        } catch (_: FeedException.NeedsUpdate) {
            RefreshError.NEEDS_UPDATE
        } catch (_: FeedException.Invalid) {
            RefreshError.INVALID
        } catch (_: FeedTooLargeException) {
            RefreshError.INVALID
        } catch (_: IOException) {
            RefreshError.CONNECTION
        }
        // After a failed fetch, live data is what the offline copy holds.
        if (error != null) {
            state = state?.let {
                it.copy(
                    source = if (it.source == DataSource.LIVE) DataSource.OFFLINE_COPY else it.source,
                    refreshing = false,
                    error = error,
                )
            }
        }
        running.set(false)
    }
}
