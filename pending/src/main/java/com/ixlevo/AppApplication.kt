package com.ixlevo

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class AppApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // The preview is available only when the optional bool resource exists and is true.
        val previewResource = resources.getIdentifier("fulton_beta_preview_available", "bool", packageName)
        // This runs in onCreate before the callbacks are registered, so auth already exists when
        // any activity resumes.
        val auth = AuthAndroidRuntime.install(
            this,
            AuthAndroidConfiguration.fromResource(this),
            betaBuild = previewResource != 0 && resources.getBoolean(previewResource),
        )
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // On Android 15 and later, pad the account activity's content so its
                // controls stay clear of the system bars and display cutout.
                if (activity is AuthAccountActivity && Build.VERSION.SDK_INT >= 35) {
                    val content = activity.findViewById<View>(android.R.id.content)
                    ViewCompat.setOnApplyWindowInsetsListener(content) { view, rawInsets ->
                        val bars = rawInsets.getInsets(
                            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
                        )
                        view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                        // The insets are returned unconsumed, so child views still receive them.
                        rawInsets
                    }
                    // This forces a fresh dispatch, so the listener runs even if insets were
                    // delivered before it was set.
                    ViewCompat.requestApplyInsets(content)
                }
            }

            override fun onActivityResumed(activity: Activity) {
                if (activity is MainActivity || activity is AuthAccountActivity) {
                    // This runs on every resume, not only on creation, so the activity now in
                    // front is attached again.
                    auth.attachBilling(activity)
                    auth.foreground()
                }
            }

            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) {
                // This is called for every destroyed activity, not only the two attached on
                // resume.
                auth.detachBilling(activity)
            }
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
        })
    }
}
