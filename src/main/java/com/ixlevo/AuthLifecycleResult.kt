/*
 * Possible outcomes of applying a deactivation change to the session.
 */
package com.ixlevo

enum class AuthLifecycleResult {
    APPLIED,
    REFUSED_STALE,
    SUPERSEDED,
    FAILED,
}
