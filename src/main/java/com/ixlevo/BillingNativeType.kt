/*
 * Declares two constants, SUBS and INAPP, as a closed set.
 */
package com.ixlevo

enum class BillingNativeType { SUBS, INAPP }
