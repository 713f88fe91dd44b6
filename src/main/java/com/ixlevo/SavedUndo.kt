package com.ixlevo

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Undo token for a hidden saved entry. Observable so the Saved screen's undo band
// appears as soon as a token is offered.
object SavedUndo {
    const val LIFETIME_MS = 30_000L
    var token by mutableStateOf<SavedUndoToken?>(null)

    fun offer(id: String, title: Bilingual, entryToken: String? = null) {
        // Offering replaces any earlier token, so only the latest hidden entry can be undone. The
        // deadline uses uptime, which stops during deep sleep.
        token = SavedUndoToken(id, title, SystemClock.uptimeMillis() + LIFETIME_MS, entryToken)
    }

    /** Clears only if [which] is still the current token, so a newer token is
     *  never cleared by an older one. */
    fun clear(which: SavedUndoToken) {
        if (token === which) token = null
    }
}
