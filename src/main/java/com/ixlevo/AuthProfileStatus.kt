/*
 * Account states a profile can report, including MISSING.
 */
package com.ixlevo

enum class AuthProfileStatus { PENDING, APPROVED, DEACTIVATED, SUSPENDED, MISSING }
