/*
 * Runs the browser sign-in and the account lifecycle against the auth stub server. Each test
 * starts the server, a controller built from the resource configuration, and a bare activity, and
 * the server stops afterward. browser() acts as the user's browser: it takes the authorize URL the
 * controller started and returns the redirect to callback. await then polls the controller's
 * snapshot until the expected state is reached.
 */
package com.ixlevo

import android.app.Activity
import android.os.Looper
import com.ixlevo.stubs.AndroidKeyStoreStandIn
import com.ixlevo.stubs.AuthRoutes
import com.ixlevo.stubs.StubServer
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.Security
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AuthFlowTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: AuthAndroidController
    private lateinit var activity: Activity

    @Before
    fun start() {
        // The provider is added before the controller is built, so the session can be sealed once
        // sign-in completes.
        Security.addProvider(AndroidKeyStoreStandIn())
        StubServer.start(AuthRoutes)
        controller = AuthAndroidController(app, AuthAndroidConfiguration.fromResource(app))
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun stop() = StubServer.stop()

    /**
     * Each pass idles the main looper, then checks read. It gives up after 30s, and the failure
     * message carries the controller's last snapshot.
     */
    private fun <T : Any> await(read: () -> T?): T {
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out: " + controller.snapshot() }
            Thread.sleep(20)
        }
    }

    /** Plays the browser: opens the authorize URL the app started and hands its redirect back. */
    private fun browser(purpose: AuthBrowserPurpose = AuthBrowserPurpose.SIGN_IN) {
        controller.beginBrowser(activity, "google", purpose)
        val authorize = await { shadowOf(activity).nextStartedActivity }
        // Redirects are not followed, so the Location header holds the app's redirect URI with its
        // result. That URI is handed straight to callback.
        val connection = URL(authorize.dataString).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        controller.callback(URI(connection.getHeaderField("Location")))
    }

    private fun signedIn(): AuthAndroidState {
        browser()
        // Sign-in counts as finished only once a profile is present and no browser step is
        // pending.
        return await { controller.snapshot().takeIf { it.account.profile != null && !it.browserPending } }
    }

    @Test
    fun browserSignInEndsSignedInWithTheApprovedProfile() {
        val state = signedIn()
        assertEquals(AuthProfileStatus.APPROVED, state.account.profile?.status)
        assertTrue(state.account.accountId != null && state.failure == null && !state.browserPending)
    }

    @Test
    fun signOutClearsTheSessionSoNothingRestores() {
        signedIn()
        controller.signOut()
        assertNull(controller.snapshot().account.accountId)
        // A new controller with the same configuration stands for a later app launch. Once it is
        // no longer busy, it must find no account to restore.
        val next = AuthAndroidController(app, controller.config)
        next.foreground()
        assertNull(await { next.snapshot().takeIf { !it.account.busy } }.account.accountId)
    }

    @Test
    fun deactivateThenReactivateReachTheServiceAndShowTheStatus() {
        val identity = signedIn().identity
        // The confirmation's boolean selects the direction: true deactivates, and the later call
        // with false reactivates through the same deactivate method.
        controller.deactivate(controller.lifecycleConfirmation(identity, true)!!)
        await { controller.snapshot().takeIf { !it.account.busy && it.account.profile?.status == AuthProfileStatus.DEACTIVATED } }
        // a second app session reads the status back from the service
        val other = AuthAndroidController(app, controller.config).apply { foreground() }
        assertEquals(AuthProfileStatus.DEACTIVATED, await { other.snapshot().account.profile }.status)
        controller.deactivate(controller.lifecycleConfirmation(identity, false)!!)
        await { controller.snapshot().takeIf { !it.account.busy && it.account.profile?.status == AuthProfileStatus.APPROVED } }
    }

    @Test
    fun deleteAfterReauthenticationRemovesTheAccount() {
        signedIn()
        // Deletion needs a fresh browser step with the DELETE_REAUTH purpose. confirmDelete is
        // called only after deleteReady is set.
        browser(AuthBrowserPurpose.DELETE_REAUTH)
        await { controller.snapshot().takeIf { it.deleteReady } }
        controller.confirmDelete()
        val state = await { controller.snapshot().takeIf { it.deletion != null } }
        assertTrue(state.deletion!!.deleted && state.deletion!!.providerRevoked)
        assertNull(state.account.accountId)
    }
}
