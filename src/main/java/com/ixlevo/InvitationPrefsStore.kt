/*
 * Backs the int store with a private SharedPreferences file. Missing keys read as 0, and apply
 * writes to disk asynchronously.
 */
package com.ixlevo

import android.content.Context
import android.content.SharedPreferences

class InvitationPrefsStore(context: Context) : ShareCardIntStore {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("fulton-sharing", Context.MODE_PRIVATE)

    override fun getInt(key: String): Int = prefs.getInt(key, 0)

    override fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }
}
