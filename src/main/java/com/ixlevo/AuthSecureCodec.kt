/*
 * Seals and opens byte payloads with AES-GCM. The output is a version byte of 1, then the 12-byte
 * IV, then the ciphertext with its tag, and decrypt parses exactly that layout.
 */
package com.ixlevo

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object AuthSecureCodec {

    /** Produce versioned AES-GCM material bound to the given associated data. */
    fun encrypt(key: SecretKey, aad: String, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        require(cipher.iv.size == 12)
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        return byteArrayOf(1) + cipher.iv + cipher.doFinal(data)
    }

    /** Decrypt and authenticate material under the exact associated data. */
    fun decrypt(key: SecretKey, aad: String, data: ByteArray): ByteArray {
        // With the 128-bit tag, 1 version byte plus 12 IV bytes plus 16 tag bytes is 29, so the
        // 30-byte minimum requires at least one plaintext byte.
        require(data.size in 30..65_536)
        require(data[0] == 1.toByte())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data.copyOfRange(1, 13)))
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        return cipher.doFinal(data.copyOfRange(13, data.size))
    }
}
