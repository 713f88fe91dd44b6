package com.ixlevo

import android.content.SharedPreferences

/** One write of both saved-key shapes. null = shape not written this save. */
data class SavedWrite(val v2: String?, val legacy: String?) {
    /** Puts the present shapes; a null shape's key is left untouched. */
    fun putOn(editor: SharedPreferences.Editor): SharedPreferences.Editor {
        // A null shape leaves that key's earlier stored value in place.
        v2?.let { editor.putString("saved-events-v2", it) }
        legacy?.let { editor.putString("saved-events", it) }
        return editor
    }
}
