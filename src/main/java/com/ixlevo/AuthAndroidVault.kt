/*
 * Stores the session tokens and a pending browser sign-in as encrypted JSON files written through
 * AtomicFile, using one Android Keystore AES-GCM key under a package-derived alias. read and write
 * encrypt and decrypt with that key and share the vault's lock with clear, takePending and
 * cancelPending. read, write and clear report storage failures as AuthException with
 * SECURE_STORAGE.
 */
package com.ixlevo

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.time.Instant
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import org.json.JSONObject

class AuthAndroidVault(context: Context) : AuthTokenStore {
    /**
     * noBackupFilesDir keeps the encrypted files out of automatic backup; the directory is created
     * once, at construction.
     */
    private val directory = File(context.noBackupFilesDir, "auth-v1").apply { mkdirs() }
    private val alias = "${context.packageName}.auth-v1"

    private fun key(): SecretKey {
        // Looked up on every read and write; a key is generated only when the alias has no secret
        // key yet.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    private fun file(name: String) = AtomicFile(File(directory, name))

    /**
     * AtomicFile may leave .bak or .new beside the file, so any of the three counts as stored
     * data.
     */
    private fun stored(name: String): Boolean = listOf(name, "$name.bak", "$name.new")
        .any { File(directory, it).exists() }

    @Synchronized
    private fun read(name: String): JSONObject? {
        if (!stored(name)) return null
        return try {
            val data = file(name).openRead().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                    // Caps input at 64 KiB: once more than 65536 bytes are read, the AuthException
                    // is caught below and the file is deleted like any other unreadable data.
                    if (output.size() > 64 * 1024) throw AuthException(AuthFailure.SECURE_STORAGE)
                }
                output.toByteArray()
            }
            // The label passed here matches the one write uses for the same name.
            JSONObject(
                AuthSecureCodec.decrypt(key(), "$alias/$name", data).toString(Charsets.UTF_8)
            )
        } catch (_: Exception) {
            // Unreadable or tampered data is discarded.
            file(name).delete()
            throw AuthException(AuthFailure.SECURE_STORAGE)
        }
    }

    @Synchronized
    private fun write(name: String, json: JSONObject) {
        val atomic = file(name)
        var stream: FileOutputStream? = null
        try {
            val sealed = AuthSecureCodec.encrypt(
                key(),
                "$alias/$name",
                json.toString().toByteArray(Charsets.UTF_8)
            )
            // startWrite runs only after encryption succeeds, so an encryption failure leaves the
            // old file untouched and stream still null.
            stream = atomic.startWrite()
            stream.write(sealed)
            atomic.finishWrite(stream)
        } catch (_: Exception) {
            // failWrite discards the partially written file, keeping the previous contents.
            stream?.let { atomic.failWrite(it) }
            throw AuthException(AuthFailure.SECURE_STORAGE)
        }
    }

    override fun load(): AuthTokens? {
        // Missing fields or a bad date throw the JSON or parse exception directly, because they
        // occur outside read's catch.
        val json = read("session") ?: return null
        return AuthTokens(
            json.getString("access"),
            json.getString("refresh"),
            Instant.parse(json.getString("expires")),
            json.getString("account")
        )
    }

    /**
     * expiresAt is stored as ISO-8601 text, which load reads back with Instant.parse.
     */
    override fun save(tokens: AuthTokens) {
        write(
            "session",
            JSONObject()
                .put("access", tokens.accessToken)
                .put("refresh", tokens.refreshToken)
                .put("expires", tokens.expiresAt.toString())
                .put("account", tokens.accountId)
        )
    }

    @Synchronized
    override fun clear() {
        file("session").delete()
        file("pending").delete()
        // stored also looks for .bak and .new, so leftovers from an interrupted write count as not
        // removed.
        if (!stored("session") && !stored("pending")) return
        // Files could not be removed: drop the key so they can no longer be decrypted, and still report failure.
        try {
            val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            store.deleteEntry(alias)
        } catch (_: Exception) {
            throw AuthException(AuthFailure.SECURE_STORAGE)
        }
        throw AuthException(AuthFailure.SECURE_STORAGE)
    }

    /**
     * A null accountId is stored as JSON null, which takePending turns back into null.
     */
    fun savePending(p: AuthBrowserPending) = write(
        "pending",
        JSONObject()
            .put("verifier", p.verifier)
            .put("state", p.state)
            .put("created", p.created.toString())
            .put("purpose", p.purpose.name)
            .put("account", p.accountId ?: JSONObject.NULL)
    )

    /**
     * Hands the read, delete and existence check to AuthPendingConsumption.take under the vault
     * lock, then rebuilds the record from the returned JSON.
     */
    @Synchronized
    fun takePending(): AuthBrowserPending? = AuthPendingConsumption.take(
        { read("pending") },
        { file("pending").delete() },
        { stored("pending") }
    )?.let {
        // A null, empty or blank account, such as "  ", becomes null; purpose must match an
        // AuthBrowserPurpose name or valueOf throws.
        AuthBrowserPending(
            it.getString("verifier"),
            it.getString("state"),
            Instant.parse(it.getString("created")),
            AuthBrowserPurpose.valueOf(it.getString("purpose")),
            (if (it.isNull("account")) "" else it.optString("account")).takeIf(String::isNotBlank)
        )
    }

    /**
     * Uses the same delete and existence check that takePending passes.
     */
    @Synchronized
    fun cancelPending() = AuthPendingConsumption.clear(
        { file("pending").delete() },
        { stored("pending") }
    )
}
