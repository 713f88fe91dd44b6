/*
 * Reports deletion and provider revocation as two separate flags that are compared by value.
 */
package com.ixlevo

data class AuthDeleteReceipt(val deleted: Boolean, val providerRevoked: Boolean)
