/*
 * Connects a near-me distance filter to Android. User toggles, permission results, lifecycle and
 * visibility changes, timeouts and location callbacks each become a NearMeMachine transition, and
 * the resulting NearMeState is kept in Compose state. After most changes, refresh starts location
 * updates when the feature is enabled and the list is both started and visible, and stops them
 * otherwise. Fixes flow from the listener through onLocation into the machine, and center feeds
 * rows and note for ordering and distance labels.
 */
package com.ixlevo

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Android-facing handle to "near me". State changes go through [NearMeMachine] and list
 * ordering through [NearMeRules]; this class feeds the machine permission, service and
 * timer facts and listens to the location service while asked to.
 */
class NearMeHandle(
    private val context: Context,
    enabled: Boolean,
    showFarther: Boolean,
) {
    /**
     * Starting enabled only sets the state; location updates wait until setStarted(true) lets
     * refresh see the handle in the foreground.
     */
    var state by mutableStateOf(
        if (enabled) NearMeState(true, true)
        else NearMeState(),
    )
        private set

    var showFarther by mutableStateOf(showFarther)
    /**
     * True while the explanation shown before the permission request is on screen; onExplained
     * clears it.
     */
    internal var explaining by mutableStateOf(false)
        private set

    /**
     * Set by the host to open the system permission request; the default does nothing, so
     * onExplained(true) has no effect until it is assigned.
     */
    internal var launchPermission: () -> Unit = {}

    private var started = false
    /**
     * started and listVisible together make up foreground in refresh; both must be true for
     * updates to run.
     */
    private var listVisible = true
    /**
     * True only between a successful registration in startUpdates and stopUpdates; onLocation
     * ignores fixes while it is false.
     */
    internal var tracking by mutableStateOf(false)
        private set
    /**
     * Can be null; servicesOn then reports false and startUpdates moves the state to failed.
     */
    private val manager = context.getSystemService(LocationManager::class.java)
    private val listener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) = onLocation(location)
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        // Losing one provider stops tracking only if no location services remain on. For example,
        // turning off GPS while network location still works keeps updates running.
        override fun onProviderDisabled(provider: String) {
            if (tracking && !servicesOn()) {
                stopUpdates()
                apply(NearMeMachine.servicesLost(state))
            }
        }
    }

    val center: NearMeFix? get() = state.filterCenter

    /**
     * Uses the current center and showFarther, so row order changes whenever a new fix updates the
     * state.
     */
    fun <T> rows(items: List<T>, event: (T) -> Event?): NearMeRows<T> =
        NearMeRules.listRows(items, center, showFarther, event)

    /**
     * The row's distance, shown and spoken. Null while nothing is measured; an event without a
     * place gets an empty note, which the rows read as "location not listed".
     */
    fun note(event: Event, farther: Boolean, spanish: Boolean): NearMeNote? {
        val center = center ?: return null
        val meters = NearMeRules.distanceMeters(event, center) ?: return NearMeNote("", "")
        // Builds the visual text and the spoken text from the same meters value.
        return NearMeNote(NearMeText.distance(meters, spanish), NearMeText.distanceSpoken(meters, spanish))
    }

    fun toggle() {
        // A toggle always starts with farther results collapsed.
        showFarther = false
        // Turning on checks permission first: precise permission skips the explanation, while
        // approximate-only or no permission shows it and waits for onExplained.
        if (state.enabled) {
            apply(NearMeMachine.switchOff())
        } else if (permission() == NearMePermission.PRECISE) {
            // Already granted: skip the explanation and enable directly.
            apply(NearMeMachine.afterPermission(NearMePermission.PRECISE, canAskAgain = true))
        } else {
            explaining = true
        }
    }

    internal fun onExplained(proceed: Boolean) {
        explaining = false
        if (proceed) {
            launchPermission()
        }
    }

    internal fun onPermissionResult(canAskAgain: Boolean) {
        // Re-reads the granted permission instead of trusting the dialog, so a grant of only
        // approximate location reaches the machine as APPROXIMATE_ONLY.
        apply(NearMeMachine.afterPermission(permission(), canAskAgain))
    }

    internal fun onTimeout() {
        // Updates stop before the timeout transition, so later callbacks fail onLocation's
        // tracking check.
        if (tracking) stopUpdates()
        apply(NearMeMachine.timeout(state))
    }

    internal fun setStarted(value: Boolean) {
        // On resume, recheck a disabled state that reports a problem; permission or
        // location services may have changed in the meantime.
        if (value && !started && !state.enabled && state.problem != null) {
            state = NearMeMachine.recheck(state, permission(), servicesOn())
        }
        // started is updated before refresh so the foreground check sees the new lifecycle value.
        started = value
        refresh()
    }

    internal fun setListVisible(value: Boolean) {
        listVisible = value
        refresh()
    }

    internal fun dispose() {
        if (tracking) stopUpdates()
    }

    /**
     * Fine location is checked first, so having both grants reports PRECISE; coarse alone reports
     * APPROXIMATE_ONLY.
     */
    fun permission(): NearMePermission = when {
        granted(Manifest.permission.ACCESS_FINE_LOCATION) -> NearMePermission.PRECISE
        granted(Manifest.permission.ACCESS_COARSE_LOCATION) -> NearMePermission.APPROXIMATE_ONLY
        else -> NearMePermission.NONE
    }

    private fun granted(permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun servicesOn(): Boolean {
        val manager = manager ?: return false
        // From API 28 the manager answers directly; older versions count services as on when
        // either the GPS or the network provider is enabled.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            manager.isLocationEnabled
        } else {
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
    }

    /**
     * Machine transitions go through here so refresh can start or stop updates to match the new
     * state.
     */
    private fun apply(next: NearMeState) {
        state = next
        refresh()
    }

    private fun refresh() {
        val foreground = started && listVisible
        if (state.enabled && foreground) {
            // Prevents registering the listener again on repeated refresh calls while already
            // tracking.
            if (!tracking) {
                // start receives the current permission and services facts and may return a
                // disabled state, so updates begin only if the state stays enabled.
                state = NearMeMachine.start(
                    state,
                    permission(),
                    canAskAgain = true,
                    servicesOn = servicesOn(),
                )
                if (state.enabled) startUpdates()
            }
        } else {
            if (tracking) stopUpdates()
            // Runs on each background refresh while the state is enabled, so NearMeMachine.stop
            // can be applied more than once in a row.
            if (state.enabled) state = NearMeMachine.stop(state)
        }
    }

    @SuppressLint("MissingPermission") // Only reached after the precise permission is granted.
    private fun startUpdates() {
        val manager = manager
        // Permission is checked again at registration time, because it can change after refresh
        // last read it.
        if (manager == null || permission() != NearMePermission.PRECISE) {
            apply(NearMeMachine.failed(state))
            return
        }
        // Only enabled, non-passive providers are used; if none remain, the machine treats it as
        // services lost.
        val providers = manager.getProviders(true).filter { it != LocationManager.PASSIVE_PROVIDER }
        if (providers.isEmpty()) {
            apply(NearMeMachine.servicesLost(state))
            return
        }
        try {
            // Set before registering so that fixes delivered during the loop, including the cached
            // one below, pass onLocation's check.
            tracking = true
            for (provider in providers) {
                // Each provider reports at most every 2 seconds and after at least 10 meters of
                // movement, on the main looper so state writes stay on the main thread.
                manager.requestLocationUpdates(
                    provider,
                    2_000L,
                    10f,
                    listener,
                    Looper.getMainLooper(),
                )
            }
            // The newest cached location wins, not the provider order.
            providers.mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.elapsedRealtimeNanos }?.let(::onLocation)
        } catch (_: SecurityException) {
            // Either exception removes any registrations already made before the state moves to
            // failed.
            stopUpdates()
            apply(NearMeMachine.failed(state))
        } catch (_: IllegalArgumentException) {
            stopUpdates()
            apply(NearMeMachine.failed(state))
        }
    }

    private fun stopUpdates() {
        tracking = false
        manager?.removeUpdates(listener)
    }

    private fun onLocation(location: Location) {
        if (!tracking) return
        // Age in milliseconds, from the device's elapsed-realtime clock minus the fix's; for
        // example, a fix stamped 3,500,000,000 ns ago gives 3500.
        val age = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000
        state = NearMeMachine.fix(
            state,
            NearMeFix(
                location.latitude,
                location.longitude,
                if (location.hasAccuracy()) location.accuracy.toDouble() else null,
                age,
            ),
            precise = permission() == NearMePermission.PRECISE,
        )
    }
}
