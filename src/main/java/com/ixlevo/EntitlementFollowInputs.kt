/*
 * Bundles a snapshot with resolution, prior-access and restore flags.
 */
package com.ixlevo

data class EntitlementFollowInputs(
    val extras: EntitlementSnapshot,
    val resolved: Boolean,
    val hadVerifiedAccess: Boolean,
    val restoreFailed: Boolean,
)
