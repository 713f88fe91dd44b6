/*
 * Builds a checked set of Android sign-in and billing settings from a JSON raw resource bundled
 * with the app. fromResource reads the JSON, maps the products into catalog items and passes
 * everything to the constructor, whose init block throws on any invalid value. Every such failure
 * becomes a null result from fromResource. toString prints no field values.
 */
package com.ixlevo

import android.content.Context
import org.json.JSONObject
import java.net.URI

class AuthAndroidConfiguration(
    val authBase: URI,
    val publishableKey: String,
    val website: URI,
    val callback: URI,
    val providers: List<String>,
    val redirectRegisteredWithState: Boolean,
    val betaBuild: Boolean = false,
    val catalog: List<BillingCatalogItem> = emptyList(),
    val verificationEndpoint: URI? = null
) {
    init {
        require(authBase.scheme == "https" && authBase.host != null && authBase.userInfo == null && authBase.rawQuery == null && authBase.rawFragment == null)
        require(website.scheme == "https" && website.host != null && website.userInfo == null && website.rawQuery == null && website.rawFragment == null)
        require(publishableKey.startsWith("sb_publishable_"))
        require(callback.host != null && callback.userInfo == null && callback.rawQuery == null && callback.rawFragment == null)
        require(callback.scheme != null && callback.scheme !in listOf("http", "file", "content", "javascript"))
        // Duplicates are rejected because ["google", "google"] has distinct size 1 against size 2.
        require(providers.isNotEmpty() && providers.distinct().size == providers.size)
        // Only Google and Apple sign-in are supported.
        require(providers.all { it == "google" || it == "apple" })
        // A false flag throws IllegalArgumentException, so the configuration can only exist with
        // it set.
        require(redirectRegisteredWithState)
        // When given, the verification endpoint must have the same host as the website.
        require(verificationEndpoint == null || verificationEndpoint.host == website.host)
    }

    override fun toString(): String = "AuthAndroidConfiguration([public configuration redacted])"

    companion object {
        /**
         * Missing keys, bad URIs, unknown enum names and failed require checks all end in null.
         */
        fun fromResource(context: Context): AuthAndroidConfiguration? { return try {
            val identifier = context.resources.getIdentifier("fulton_auth_configuration", "raw", context.packageName)
            if (identifier == 0) return null
            val json = context.resources.openRawResource(identifier).bufferedReader(Charsets.UTF_8).use { it.readText() }
            val root = JSONObject(json)
            val providersJson = root.getJSONArray("providers")
            val productsJson = root.optJSONArray("products")
            AuthAndroidConfiguration(
                authBase = URI(root.getString("authBase")),
                publishableKey = root.getString("publishableKey"),
                website = URI(root.getString("website")),
                callback = URI(root.getString("callback")),
                providers = (0 until providersJson.length()).map { providersJson.getString(it) },
                redirectRegisteredWithState = root.getBoolean("redirectRegisteredWithState"),
                betaBuild = root.optBoolean("betaBuild", false),
                catalog = productsJson?.let { products ->
                    (0 until products.length()).map { index ->
                        val product = products.getJSONObject(index)
                        // Type and kind must exactly match enum constant names or valueOf throws;
                        // a missing or blank plan or offer id becomes null.
                        BillingCatalogItem(
                            product.getString("id"),
                            BillingNativeType.valueOf(product.getString("type")),
                            EntitlementKind.valueOf(product.getString("kind")),
                            product.optString("basePlanId").takeIf { it.isNotBlank() },
                            product.optString("offerId").takeIf { it.isNotBlank() }
                        )
                    }
                } ?: emptyList(),
                verificationEndpoint = root.optString("verificationEndpoint").takeIf { it.isNotBlank() }?.let(::URI)
            )
        } catch (_: Exception) { null } }
    }
}
