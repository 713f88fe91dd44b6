/*
 * Builds and submits deactivated-state requests only while the given identity is still the
 * session's current one, and calls refused whenever that check fails.
 */
package com.ixlevo

import java.time.Instant

class AuthLifecycleActions(
    private val session: AuthSession,
    private val enqueue: (() -> Unit) -> Unit,
    private val clock: () -> Instant,
    private val refused: () -> Unit,
) {
    fun confirmation(identity: AuthIdentity, deactivated: Boolean): AuthLifecycleRequest? =
        if (session.isCurrentIdentity(identity)) AuthLifecycleRequest(identity, deactivated) else null

    fun submit(request: AuthLifecycleRequest): Boolean {
        if (!session.isCurrentIdentity(request.identity)) {
            refused()
            return false
        }
        // The identity may change before the queued work runs, so a REFUSED_STALE result there
        // also calls refused.
        enqueue {
            if (session.setDeactivated(request, clock()) == AuthLifecycleResult.REFUSED_STALE) refused()
        }
        return true
    }
}
