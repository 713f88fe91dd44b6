/*
 * Takes the browser redirect and hands its URI to the runtime, ignoring any failure. It then
 * brings AuthAccountActivity forward and closes itself.
 */
package com.ixlevo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.net.URI

class AuthCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val callback = intent?.data
        // Swaps in an empty intent so this activity no longer holds the callback URI after reading
        // it.
        setIntent(Intent())
        callback?.let { runCatching { AuthAndroidRuntime.get(this).callback(URI(it.toString())) } }
        // CLEAR_TOP with SINGLE_TOP reuses an existing AuthAccountActivity instead of stacking a
        // new copy.
        startActivity(
            Intent(this, AuthAccountActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
        finish()
    }
}
