/*
 * Pairs tokens with the time a deletion was confirmed; printing it shows no tokens.
 */
package com.ixlevo

import java.time.Instant

class AuthDeleteProof(val tokens: AuthTokens, val confirmedAt: Instant) {
    override fun toString(): String = "AuthDeleteProof([redacted])"
}
