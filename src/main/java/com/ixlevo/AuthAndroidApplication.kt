/*
 * Installs the shared controller at process start, using configuration read from resources and an
 * optional beta-preview flag. It then watches activity lifecycles: billing attaches and foreground
 * is signalled whenever either of two activities resumes, and billing detaches when any activity
 * is destroyed.
 */
package com.ixlevo

import android.app.Activity
import android.app.Application
import android.os.Bundle

class AuthAndroidApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // getIdentifier gives 0 when the bool resource is absent, which leaves beta preview off.
        val previewId = resources.getIdentifier("fulton_beta_preview_available", "bool", packageName)
        val controller = AuthAndroidRuntime.install(
            this,
            AuthAndroidConfiguration.fromResource(this),
            betaBuild = previewId != 0 && resources.getBoolean(previewId),
        )
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // The second activity is matched by its class name string.
                if (activity is AuthAccountActivity || activity.javaClass.name == "com.ixlevo.fultongrid.android.MainActivity") {
                    controller.attachBilling(activity)
                    controller.foreground()
                }
            }
            // Runs for every destroyed activity, including ones billing was never attached to.
            override fun onActivityDestroyed(activity: Activity) = controller.detachBilling(activity)
            override fun onActivityCreated(activity: Activity, state: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
        })
    }
}
