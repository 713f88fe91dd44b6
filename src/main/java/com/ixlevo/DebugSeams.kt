package com.ixlevo

import android.content.Intent

/**
 * Hook for launch-time debug probes. It currently does nothing.
 */
internal object DebugSeams {
    /**
     * The body is empty, so calling this at launch has no effect. A null intent is accepted.
     */
    fun onLaunch(intent: Intent?) {}
}
