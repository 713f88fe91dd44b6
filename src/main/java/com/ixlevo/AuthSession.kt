/*
 * Keeps the signed-in session for one account: tokens, a published AuthSnapshot and two counters,
 * all guarded by this object's monitor. Each operation takes a ticket by bumping generation under
 * the lock, calls the backend outside it, then rechecks the ticket before writing, so a newer
 * operation wins. identityEpoch moves whenever the account may change, so callers holding an
 * AuthIdentity can tell it went stale. Failures funnel through fail and successes through adopt.
 */
package com.ixlevo

import java.time.Instant

class AuthSession(
    private val backend: AuthBackend = AuthUnavailableBackend(),
    private val tokenStore: AuthTokenStore = AuthMemoryTokenStore(),
) {
    private var value = AuthSnapshot()
    // Bumped by every operation; late results are dropped when their ticket no longer matches.
    private var generation = 0L
    // Bumped whenever the signed-in identity may change.
    private var identityEpoch = 0L
    private var tokens: AuthTokens? = null

    @Synchronized fun snapshot(): AuthSnapshot = value
    @Synchronized fun identity(): AuthIdentity = AuthIdentity(tokens?.accountId, identityEpoch)
    @Synchronized fun identitySnapshot(): Pair<AuthSnapshot, AuthIdentity> = Pair(value, identity())
    /**
     * A signed-out identity never matches, and both account and epoch must agree: signing out and
     * back into the same account bumps the epoch, so an identity taken earlier returns false.
     */
    @Synchronized fun isCurrentIdentity(expected: AuthIdentity): Boolean =
        expected.accountId != null && expected.accountId == tokens?.accountId && expected.epoch == identityEpoch

    /**
     * Returns null when signed out, so refresh and delete then do nothing; otherwise the bump
     * drops the results of any older in-flight operation.
     */
    @Synchronized private fun beginOperation(): Pair<AuthTokens, Long>? {
        val saved = tokens ?: return null
        generation += 1
        value = value.copy(busy = true, failure = null)
        return Pair(saved, generation)
    }

    @Synchronized private fun current(ticket: Long): Boolean = ticket == generation

    @Synchronized private fun fail(ticket: Long, error: Exception) {
        if (ticket != generation) return
        val failure = (error as? AuthException)?.failure ?: AuthFailure.OFFLINE
        // Errors that are not AuthException count as OFFLINE; expired or storage failures drop the
        // whole session and clear the store, ignoring a clearing error, while other failures keep
        // tokens and profile and only clear busy.
        if (failure == AuthFailure.EXPIRED || failure == AuthFailure.SECURE_STORAGE) {
            identityEpoch += 1
            tokens = null
            runCatching { tokenStore.clear() }
            value = AuthSnapshot(failure = failure)
        } else {
            value = value.copy(busy = false, failure = failure)
        }
    }

    @Synchronized private fun adopt(ticket: Long, next: AuthTokens, profile: AuthProfile) {
        if (ticket != generation) return
        // A profile for another account throws INVALID_RESPONSE, which the calling method's
        // failure handler passes to fail.
        if (profile.accountId != next.accountId) throw AuthException(AuthFailure.INVALID_RESPONSE)
        // Saving first means a throwing store leaves tokens and snapshot as they were.
        tokenStore.save(next)
        tokens = next
        value = AuthSnapshot(accountId = next.accountId, profile = profile)
    }

    fun signIn(code: String, verifier: String, now: Instant) {
        // Drops the old tokens and moves both counters before any network call, so older
        // operations become stale and identity holders see the change at once.
        val ticket = synchronized(this) {
            generation += 1
            identityEpoch += 1
            tokens = null
            value = AuthSnapshot(busy = true)
            generation
        }
        runCatching {
            // This return, like the others in the runCatching block, leaves signIn itself, because
            // synchronized and runCatching are inline.
            synchronized(this) { if (ticket != generation) return; tokenStore.clear() }
            val next = backend.exchange(code, verifier)
            if (!current(ticket)) return
            if (next.expiresAt <= now) throw AuthException(AuthFailure.EXPIRED)
            adopt(ticket, next, backend.profile(next, now))
        }.onFailure { if (it is Exception) fail(ticket, it) else throw it }
    }

    fun restore(now: Instant) {
        val ticket = synchronized(this) {
            generation += 1
            identityEpoch += 1
            value = AuthSnapshot(busy = true)
            generation
        }
        runCatching {
            val saved = tokenStore.load() ?: run {
                synchronized(this) { if (ticket == generation) value = AuthSnapshot() }
                return
            }
            // Refreshes when within 60 seconds of expiry: expiry 10:00:30 at now 10:00:00 is
            // before 10:01:00, so the backend is asked; otherwise the saved tokens are reused.
            val active = if (saved.expiresAt <= now.plusSeconds(60)) backend.refresh(saved) else saved
            if (!current(ticket)) return
            // Tokens that switched account or already expired are treated as EXPIRED, which makes
            // fail wipe the session.
            if (active.accountId != saved.accountId || active.expiresAt <= now) {
                throw AuthException(AuthFailure.EXPIRED)
            }
            // Tokens are stored before the profile fetch, so a profile failure other than expiry
            // leaves the session holding the new tokens.
            synchronized(this) {
                if (ticket != generation) return
                tokenStore.save(active)
                tokens = active
            }
            adopt(ticket, active, backend.profile(active, now))
        }.onFailure { if (it is Exception) fail(ticket, it) else throw it }
    }

    /**
     * Changes no session state; checks that the snapshot and the new tokens both belong to
     * account, logs out mismatched tokens best-effort, and stamps the proof for delete's time
     * window.
     */
    fun reauthenticate(
        code: String,
        verifier: String,
        account: String,
        now: Instant,
    ): AuthDeleteProof {
        val active = backend.exchange(code, verifier)
        if (snapshot().accountId != account || active.accountId != account) {
            runCatching { backend.logout(active) }
            throw AuthException(AuthFailure.DIFFERENT_ACCOUNT)
        }
        if (active.expiresAt <= now) throw AuthException(AuthFailure.EXPIRED)
        return AuthDeleteProof(active, now)
    }

    fun refresh(now: Instant) {
        val (saved, ticket) = beginOperation() ?: return
        runCatching {
            val active = if (saved.expiresAt <= now.plusSeconds(60)) backend.refresh(saved) else saved
            if (!current(ticket)) return
            if (active.accountId != saved.accountId || active.expiresAt <= now) {
                throw AuthException(AuthFailure.EXPIRED)
            }
            synchronized(this) {
                if (ticket != generation) return
                tokenStore.save(active)
                tokens = active
            }
            adopt(ticket, active, backend.profile(active, now))
        }.onFailure { if (it is Exception) fail(ticket, it) else throw it }
    }

    @Synchronized fun cancelAuthentication() {
        generation += 1
        value = value.copy(busy = false)
    }

    @Synchronized internal fun backendCredential(): String? = tokens?.accessToken

    /**
     * Returns the previous tokens so the remote logout can run outside the lock; a store clearing
     * error becomes SECURE_STORAGE.
     */
    @Synchronized fun clearLocalSession(): AuthTokens? {
        val old = tokens; generation += 1; identityEpoch += 1; tokens = null
        val clearFailure = runCatching { tokenStore.clear() }.exceptionOrNull()
        value = AuthSnapshot(failure = if (clearFailure == null) null else AuthFailure.SECURE_STORAGE)
        return old
    }

    fun endRemoteSession(old: AuthTokens) { runCatching { backend.logout(old) } }

    fun signOut() { clearLocalSession()?.let(::endRemoteSession) }

    fun setDeactivated(request: AuthLifecycleRequest, now: Instant): AuthLifecycleResult {
        val (ticket, saved) = synchronized(this) {
            // Refuses when the caller's identity is stale or no tokens exist; these returns leave
            // setDeactivated.
            if (!isCurrentIdentity(request.identity)) return AuthLifecycleResult.REFUSED_STALE
            val saved = tokens ?: return AuthLifecycleResult.REFUSED_STALE
            generation += 1
            value = value.copy(busy = true, failure = null)
            Pair(generation, saved)
        }
        return runCatching {
            if (request.deactivated) backend.deactivate(saved) else backend.reactivate(saved)
            synchronized(this) {
                // After each backend call both ticket and identity are rechecked; a deactivation
                // shows DEACTIVATED straight away, before the confirming profile arrives.
                if (ticket != generation || !isCurrentIdentity(request.identity)) {
                    return@runCatching AuthLifecycleResult.SUPERSEDED
                }
                if (request.deactivated) {
                    value = value.copy(
                        profile = value.profile?.copy(status = AuthProfileStatus.DEACTIVATED),
                    )
                }
            }
            val confirmed = backend.profile(saved, now)
            synchronized(this) {
                if (ticket != generation || !isCurrentIdentity(request.identity)) {
                    return@runCatching AuthLifecycleResult.SUPERSEDED
                }
                // Deactivation forces DEACTIVATED onto the confirmed profile whatever status the
                // backend returned.
                val profile = if (request.deactivated) {
                    confirmed.copy(status = AuthProfileStatus.DEACTIVATED)
                } else {
                    confirmed
                }
                adopt(ticket, saved, profile)
            }
            AuthLifecycleResult.APPLIED
        }.getOrElse {
            // Errors go through fail, which ignores a stale ticket, and yield FAILED;
            // non-Exception throwables propagate.
            if (it !is Exception) throw it
            fail(ticket, it)
            AuthLifecycleResult.FAILED
        }
    }

    fun delete(proof: AuthDeleteProof, now: Instant): AuthDeleteReceipt? {
        val (saved, ticket) = beginOperation() ?: return null
        val account = saved.accountId
        return runCatching {
            if (proof.tokens.accountId != account) throw AuthException(AuthFailure.DIFFERENT_ACCOUNT)
            // The proof must be from the last 300 seconds and not the future: at 12:10:00,
            // confirmedAt 12:04:59 is before 12:05:00 and is refused.
            if (proof.confirmedAt > now || proof.confirmedAt < now.minusSeconds(300) ||
                proof.tokens.expiresAt <= now) {
                throw AuthException(AuthFailure.RECENT_SIGN_IN_REQUIRED)
            }
            val receipt = backend.delete(proof)
            if (!receipt.deleted) throw AuthException(AuthFailure.REFUSED)
            synchronized(this) {
                // If superseded after the backend deleted the account, returns null and leaves
                // local state to the newer operation.
                if (ticket != generation) return@runCatching null
                // Invalidates every other in-flight ticket and identity; a store failure shows up
                // as SECURE_STORAGE.
                clearLocalSession()
            }
            receipt
        }.onFailure { if (it is Exception) fail(ticket, it) else throw it }
            .getOrNull()
    }
}
