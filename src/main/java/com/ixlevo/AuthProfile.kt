/*
 * Holds an account id and status, with an optional founders entitlement lease.
 */
package com.ixlevo

data class AuthProfile(
    val accountId: String,
    val status: AuthProfileStatus,
    val founders: EntitlementFoundersLease? = null,
)
