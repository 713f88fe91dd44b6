/*
 * Wraps preferences and the spanish flag state as a Boolean callback that forwards to setLanguage.
 */
package com.ixlevo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

// Callable reference to AppRoot's setLanguage
private class SetLanguageRef1(
    private val prefs: SharedPreferences,
    private val spanish: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * Each call hands setLanguage the same prefs and state objects along with the new value.
     */
    override fun invoke(value: Boolean) {
        setLanguage(prefs, spanish, value)
    }
}
