/*
 * Robolectric tests of the sign-in and purchase side without a real backend. They cover a
 * controller given no configuration, the account screen where billing can't connect, and the
 * session vault. The screen test reads every TextView under the decor view and polls the main
 * looper until the billing failure text shows.
 */
package com.ixlevo

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.security.Security
import com.ixlevo.stubs.AndroidKeyStoreStandIn
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AuthAccountTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Collects the texts depth-first from TextViews. Views of any other kind add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun unconfiguredControllerReportsSignInAndPurchasesNotConfigured() {
        // A null configuration is the unconfigured case. After foreground(), both sign-in and
        // billing should report NOT_CONFIGURED.
        val controller = AuthAndroidController(app, null)
        controller.foreground()
        val state = controller.snapshot()
        assertFalse(state.configured)
        assertEquals(AuthFailure.NOT_CONFIGURED, state.failure)
        assertEquals(BillingFailure.NOT_CONFIGURED, state.billing.failure)
    }

    @Test
    fun accountScreenOpensSignedOutWithExtrasUnavailableWithoutPlayStore() {
        // The runtime is installed from the resource configuration before the activity starts, so
        // the screen must not show the NOT_CONFIGURED text.
        AuthAndroidRuntime.install(app, AuthAndroidConfiguration.fromResource(app))
        val activity: Activity = Robolectric.buildActivity(AuthAccountActivity::class.java).setup().get()
        // the real Play Billing library answers "billing unavailable" here after a few retries
        val unavailable = BillingFailure.UNAVAILABLE.text(false)
        // This polls for up to 30s, idling the main looper each time so that posted billing
        // callbacks run. The check at the end decides the result.
        val deadline = System.currentTimeMillis() + 30_000
        while (unavailable !in texts(activity.window.decorView) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val shown = texts(activity.window.decorView)
        assertTrue(unavailable in shown)
        assertTrue("Signed out" in shown && "Sign in with google" in shown && "Sign in with apple" in shown)
        // no offer can be bought: the library loaded none, and the restore counts as failed
        assertFalse(shown.any { it.startsWith("extras.") })
        assertTrue("Extras could not be restored" in shown)
        assertFalse(AuthFailure.NOT_CONFIGURED.text(false) in shown)
    }

    @Test
    fun vaultSealsTheSessionUnderTheKeystoreKey() {
        // The added security provider gives the vault the keystore it seals the session with.
        Security.addProvider(AndroidKeyStoreStandIn())
        AuthAndroidVault(app).save(AuthTokens("access-1", "refresh-1", Instant.parse("2030-01-01T00:00:00Z"), "account-1"))
        // Reading the file as ISO_8859_1 maps every byte to one character, so the check can't fail
        // on decoding. The raw token must not appear in the stored bytes.
        assertFalse("access-1" in File(app.noBackupFilesDir, "auth-v1/session").readText(Charsets.ISO_8859_1))
        // A fresh vault instance must unseal the same session from the file.
        assertEquals("access-1", AuthAndroidVault(app).load()?.accessToken)
    }
}
