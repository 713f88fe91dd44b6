/*
 * Pairs an optional account id with an epoch; toString hides both.
 */
package com.ixlevo

data class AuthIdentity(
    val accountId: String?,
    val epoch: Long,
) {
    override fun toString(): String = "AuthIdentity([redacted])"
}
