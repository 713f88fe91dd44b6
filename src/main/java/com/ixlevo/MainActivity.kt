package com.ixlevo

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge with transparent bars whose icon style follows the theme.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        // The contrast setters exist from API 29; turning them off stops the system drawing a
        // scrim behind the transparent bars.
        if (Build.VERSION.SDK_INT >= 29) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
        // Sweep leftover share files off the main thread.
        Thread { ShareCardFiles.sweepAll(applicationContext) }.start()
        Posters.install(this)
        // Debug seams driven by launch extras.
        DebugSeams.onLaunch(intent)
        // Start the app-wide feed before composition.
        AppFeed.start(applicationContext)
        setContent { FultonGridApp() }
    }
}
