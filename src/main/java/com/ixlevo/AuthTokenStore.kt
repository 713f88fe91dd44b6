/*
 * Persistent storage for tokens that AuthSession loads, saves and clears.
 */
package com.ixlevo

interface AuthTokenStore {
    fun load(): AuthTokens?
    fun save(tokens: AuthTokens)
    fun clear()
}
