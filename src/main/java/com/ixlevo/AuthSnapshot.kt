/*
 * Immutable view of session state that AuthSession publishes to callers.
 */
package com.ixlevo

data class AuthSnapshot(
    val accountId: String? = null,
    val profile: AuthProfile? = null,
    val busy: Boolean = false,
    val failure: AuthFailure? = null,
)
