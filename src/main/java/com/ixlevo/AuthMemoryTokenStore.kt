/*
 * Keeps at most one token set in memory: save replaces it and clear empties it.
 */
package com.ixlevo

class AuthMemoryTokenStore : AuthTokenStore {
    private var value: AuthTokens? = null

    override fun load(): AuthTokens? = value

    override fun save(tokens: AuthTokens) {
        value = tokens
    }

    override fun clear() {
        value = null
    }
}
