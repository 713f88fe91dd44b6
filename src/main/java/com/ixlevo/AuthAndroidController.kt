/*
 * Coordinates browser sign-in, account lifecycle actions and in-app billing, and pushes one
 * combined state to registered observers. Blocking session and vault work runs through io on a
 * single worker thread, and each such task posts any failure and then a publish back to the main
 * looper. Browser sign-in happens in two steps: beginBrowser saves a pending verifier and opens
 * the browser, and callback later consumes that verifier to sign in or reauthenticate. Async work
 * captures identityEpoch first and checks it again afterwards, so results left over from a
 * signed-out or cancelled identity are dropped.
 */
package com.ixlevo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.net.URI
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * betaPreviewAvailable defaults to the configuration's betaBuild flag and is false when there is
 * no configuration.
 */
class AuthAndroidController(
    context: Context,
    val config: AuthAndroidConfiguration?,
    injectedVerifier: BillingVerifier? = null,
    val betaPreviewAvailable: Boolean = config?.betaBuild == true,
) {
    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Observers are keyed by owner, so observing again with the same owner replaces its callback,
     * and the linked map keeps them in registration order.
     */
    private val observers = linkedMapOf<Any, (AuthAndroidState) -> Unit>()
    private val vault = AuthAndroidVault(app)
    private val session = AuthSession(config?.let { AuthHttpBackend(it.authBase, it.publishableKey, it.website) } ?: AuthUnavailableBackend(), vault)
    /**
     * Stays null unless a verifier is injected or the configuration has a verification endpoint,
     * and attachBilling then reports NOT_CONFIGURED.
     */
    private val verifier = injectedVerifier ?: config?.verificationEndpoint?.let { BillingHttpVerifier(it, app.packageName, session::backendCredential) }
    /**
     * When a lifecycle action turns out stale, STALE_ACTION is set on the main thread and
     * published.
     */
    private val lifecycleActions = AuthLifecycleActions(session, ::io, Instant::now) { main.post { failure = AuthFailure.STALE_ACTION; publish() } }
    // Bumped on every identity change so pending async work can tell it is stale.
    @Volatile private var identityEpoch = 0L
    /**
     * The first foreground call restores the stored session and later calls only refresh it; this
     * flag is set on the worker thread.
     */
    private var restored = false
    private var browserPending = false
    private var preview = false
    private var proof: AuthDeleteProof? = null
    private var failure: AuthFailure? = null
    private var deletion: AuthDeleteReceipt? = null
    private var billingHost = WeakReference<Activity?>(null)
    private var billingState = BillingNativeState(
        access = BillingSnapshot(resolved = true, failure = BillingFailure.NOT_CONFIGURED),
        failure = BillingFailure.NOT_CONFIGURED,
    )
    private var billing: BillingNativeCoordinator? = null

    /**
     * The new observer gets the current snapshot at once, so it never waits for the next change.
     */
    fun observe(owner: Any, changed: (AuthAndroidState) -> Unit) { observers[owner] = changed; changed(snapshot()) }
    fun removeObserver(owner: Any) { observers.remove(owner) }
    fun snapshot(): AuthAndroidState {
        val (account, identity) = session.identitySnapshot()
        val access = billingState.access
        // The last argument counts only real billing errors, so a null failure, a user cancel or
        // NOT_CONFIGURED all pass false.
        val entitlements = EntitlementAccess.resolve(
    Instant.now(),
    access.resolved,
    access.grants,
    account.accountId,
    account.profile?.founders,
    betaPreviewAvailable,
    preview,
    access.hadVerifiedAccess,
    access.failure !in listOf(null, BillingFailure.CANCELLED, BillingFailure.NOT_CONFIGURED),
)
        // A failure set by the controller takes precedence over the account's own failure.
        return AuthAndroidState(
    account,
    billingState,
    entitlements,
    config != null,
    browserPending,
    proof != null,
    failure ?: account.failure,
    deletion,
    preview,
    identity,
)
    }
    /**
     * Observers are copied before iterating, so a callback that adds or removes observers does not
     * disturb the loop.
     */
    private fun publish() { val state = snapshot(); observers.values.toList().forEach { it(state) } }
    private fun io(action: () -> Unit) { worker.execute {
        // Any exception that is not an AuthException is reported as OFFLINE, and the finally block
        // publishes whether the action failed or not.
        try { action() } catch (error: Exception) { main.post { failure = (error as? AuthException)?.failure ?: AuthFailure.OFFLINE } }
        finally { main.post { publish() } }
    } }
    fun foreground() {
        if (config == null) { failure = AuthFailure.NOT_CONFIGURED; publish(); return }
        // Billing starts right away and does not wait for this restore or refresh to finish.
        io { if (!restored) { session.restore(Instant.now()); restored = true } else session.refresh(Instant.now()) }
        billing?.start()
    }
    fun attachBilling(activity: Activity) {
        // Attaching the same activity while an engine exists does nothing; otherwise the old
        // engine is closed before it is replaced.
        if (billingHost.get() === activity && billing != null) return
        billing?.close()
        billingHost = WeakReference(activity)
        if (config == null || config.catalog.isEmpty() || verifier == null) {
            billing = null
            billingState = BillingNativeState(
    access = BillingSnapshot(resolved = true, failure = BillingFailure.NOT_CONFIGURED),
    failure = BillingFailure.NOT_CONFIGURED,
)
            publish(); return
        }
        // The port looks up the host lazily through the weak reference and gets null once the
        // activity is finishing or destroyed; a signed-out account yields an empty id.
        val port = BillingPlayAdapter(
            app,
            { billingHost.get()?.takeIf { host -> !host.isFinishing && !host.isDestroyed } },
            { session.snapshot().accountId.orEmpty() },
        )
        val engine = BillingNativeCoordinator(
    config.catalog,
    port,
    verifier,
    { work -> worker.execute { work() } },
    { work -> main.post { work() } },
)
        // Every engine state change replaces billingState and publishes.
        engine.changed = { state -> billingState = state; publish() }
        port.onDisconnected = { engine.disconnected() }
        port.onPurchasesUpdated = { failure -> engine.purchasesUpdated(failure) }
        billing = engine
        engine.start()
    }
    fun detachBilling(activity: Activity) { if (billingHost.get() !== activity) return; billing?.close(); billing = null; billingHost.clear() }
    fun restorePurchases() { billing?.restore() }
    /**
     * Purchasing needs a signed-in account; without one the controller reports EXPIRED and starts
     * no purchase.
     */
    fun purchase(id: String) { if (session.snapshot().accountId == null) { failure = AuthFailure.EXPIRED; publish(); return }; billing?.purchase(id) }
    fun setPreview(enabled: Boolean) { preview = enabled && betaPreviewAvailable; publish() }
    fun beginBrowser(activity: Activity, provider: String, purpose: AuthBrowserPurpose = AuthBrowserPurpose.SIGN_IN) {
        val cfg = config ?: run { failure = AuthFailure.NOT_CONFIGURED; publish(); return }
        if (provider !in cfg.providers) { failure = AuthFailure.NOT_CONFIGURED; publish(); return }
        val snapshot = session.snapshot()
        // A delete reauthentication without an account returns silently, and the epoch is left as
        // it is.
        if (purpose == AuthBrowserPurpose.DELETE_REAUTH && snapshot.accountId == null) return
        // Raising the epoch makes any earlier browser start or callback still in flight drop its
        // result.
        val epoch = ++identityEpoch
        proof = null; failure = null; deletion = null
        io {
            if (epoch != identityEpoch) return@io
            val (target, verifier) = AuthBrowserFlow.begin(cfg.authBase, cfg.callback, provider, Instant.now(), purpose, snapshot.accountId)
            vault.savePending(verifier)
            main.post {
                // The activity may have finished, or the identity may have changed, while the
                // worker built the target.
                if (activity.isFinishing || epoch != identityEpoch) return@post
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target.toASCIIString())).addCategory(Intent.CATEGORY_BROWSABLE))
                    browserPending = true; publish()
                } catch (error: Exception) {
                    // If no activity can open the URL, the saved verifier is discarded so a later
                    // callback cannot use it.
                    io { vault.cancelPending() }; failure = AuthFailure.NOT_CONFIGURED; publish()
                }
            }
        }
    }
    fun callback(uri: URI) {
        val cfg = config ?: run { failure = AuthFailure.NOT_CONFIGURED; publish(); return }
        // A callback does not raise the epoch; it only captures it to notice a sign-out or cancel
        // while it runs.
        val epoch = identityEpoch
        io {
            if (epoch != identityEpoch) return@io
            // A missing pending verifier throws CANCELLED, which io's catch turns into the
            // published failure.
            val verifier = vault.takePending() ?: throw AuthException(AuthFailure.CANCELLED)
            val callback = AuthBrowserFlow.consume(cfg.callback, uri, verifier, Instant.now())
            if (epoch != identityEpoch) return@io
            if (callback.purpose == AuthBrowserPurpose.SIGN_IN) {
                session.signIn(callback.code, callback.verifier, Instant.now())
                // If the identity changed during sign-in, the session just created is cleared
                // again.
                if (epoch != identityEpoch) session.clearLocalSession()
            } else {
                if (!restored) { session.restore(Instant.now()); restored = true }
                val receipt = session.reauthenticate(callback.code, callback.verifier, callback.accountId.orEmpty(), Instant.now())
                main.post { if (epoch == identityEpoch) proof = receipt }
            }
            // After a successful callback the pending flag and failure are cleared, and billing
            // purchases are restored for the current identity.
            main.post { if (epoch == identityEpoch) { browserPending = false; failure = null; billing?.restore() } }
        }
    }
    /**
     * Raising the epoch here invalidates any callback that arrives after the cancel.
     */
    fun cancelBrowser() { identityEpoch++; session.cancelAuthentication(); browserPending = false; proof = null; io { vault.cancelPending() }; publish() }
    fun signOut() {
        identityEpoch++; proof = null; browserPending = false; failure = null; deletion = null
        // The remote session is ended only when clearing the local session returned tokens.
        session.clearLocalSession()?.let { tokens -> io { session.endRemoteSession(tokens) } }
        io { vault.cancelPending() }; publish()
    }
    fun isCurrentIdentity(identity: AuthIdentity): Boolean = session.isCurrentIdentity(identity)

    fun lifecycleConfirmation(identity: AuthIdentity, value: Boolean): AuthLifecycleRequest? =
        lifecycleActions.confirmation(identity, value) ?: run {
            failure = AuthFailure.STALE_ACTION; publish(); null
        }

    fun deactivate(request: AuthLifecycleRequest) {
        proof = null; lifecycleActions.submit(request)
    }
    fun confirmDelete() {
        // The reauthentication proof is used once: it is cleared before deletion starts, so a
        // second call returns.
        val value = proof ?: return
        proof = null
        io { val receipt = session.delete(value, Instant.now()); main.post { deletion = receipt } }
    }
}
