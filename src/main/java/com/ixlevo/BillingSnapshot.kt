/*
 * Billing state snapshot with grants, pending, failure and prior verified access flags.
 */
package com.ixlevo

data class BillingSnapshot(
    val resolved: Boolean = false,
    val grants: List<EntitlementGrant> = emptyList(),
    val pending: Boolean = false,
    val failure: BillingFailure? = null,
    val hadVerifiedAccess: Boolean = false
)
