/*
 * Holds the one process-wide controller: install creates it once, and get returns it, installing a
 * controller without configuration if none exists yet.
 */
package com.ixlevo

import android.content.Context

object AuthAndroidRuntime {
    private var instance: AuthAndroidController? = null
    @Synchronized
    fun install(
        context: Context,
        config: AuthAndroidConfiguration?,
        verifier: BillingVerifier? = null,
        betaBuild: Boolean = false,
    ): AuthAndroidController {
        // A second install throws IllegalStateException, including after get has already installed
        // the fallback.
        check(instance == null) { "Auth runtime already installed" }
        return AuthAndroidController(
            context.applicationContext,
            config,
            verifier,
            betaBuild || config?.betaBuild == true
        ).also { instance = it }
    }
    @Synchronized fun get(context: Context): AuthAndroidController = instance ?: install(context, null)
}
