package com.ixlevo

import java.security.MessageDigest

object BillingAccountBinding {
  /** Stable SHA-256 hex digest of the account id under a fixed prefix. */
  fun obfuscatedId(accountId: String): String {
    require(accountId.isNotBlank())
    val digest = MessageDigest.getInstance("SHA-256")
      .digest("fulton-grid-play-v1:$accountId".toByteArray(Charsets.UTF_8))
    // Masking with 0xff keeps negative bytes to two digits, giving 64 hex characters.
    return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
  }
}
