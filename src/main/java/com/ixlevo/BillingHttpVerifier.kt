/*
 * Verifies one purchase by POSTing its package, product and token as JSON to an HTTPS endpoint
 * with a bearer token. An accepted reply becomes an entitlement grant. Every failure surfaces as a
 * BillingException: a missing or blank bearer gives NOT_CONFIGURED, and anything else gives
 * VERIFICATION_FAILED.
 */
package com.ixlevo

import java.net.HttpURLConnection
import java.net.URI
import java.time.Instant
import org.json.JSONObject

class BillingHttpVerifier(
  private val endpoint: URI,
  private val packageName: String,
  private val bearer: () -> String?,
  private val transport: AuthTransport = AuthHttpsTransport(),
) : BillingVerifier {
  init {
    // Construction throws IllegalArgumentException unless the endpoint is https with a host and
    // has no user info or fragment.
    require(endpoint.scheme == "https" && endpoint.host != null && endpoint.userInfo == null && endpoint.rawFragment == null)
  }

  override fun verify(purchase: BillingPurchase, now: Instant): EntitlementGrant {
    // The bearer is read on every call, and outside the try so that NOT_CONFIGURED is not
    // rewritten.
    val token = bearer()?.takeIf { it.isNotBlank() } ?: throw BillingException(BillingFailure.NOT_CONFIGURED)
    try {
      val request = JSONObject()
        .put("version", 1)
        .put("packageName", packageName)
        .put("productId", purchase.productId)
        .put("purchaseToken", purchase.token)
      val reply = transport.send(endpoint, "POST", mapOf(
        "Authorization" to "Bearer $token", "Content-Type" to "application/json",
      ), request.toString())
      if (reply.status != HttpURLConnection.HTTP_OK) throw BillingException(BillingFailure.VERIFICATION_FAILED)
      val body = JSONObject(reply.body)
      // The opt defaults make missing fields fail these checks.
      if (body.optInt("version") != 1 || !body.optBoolean("verified") || !body.optBoolean("acknowledged") ||
        body.optBoolean("revoked") || body.optString("packageName") != packageName ||
        body.optString("productId") != purchase.productId) {
        throw BillingException(BillingFailure.VERIFICATION_FAILED)
      }
      // An unknown kind or a malformed timestamp throws, and the catch below turns it into
      // VERIFICATION_FAILED.
      val kind = EntitlementKind.valueOf(body.getString("kind"))
      val validUntil = Instant.parse(body.getString("validUntil"))
      // A validUntil equal to now counts as expired.
      if (validUntil <= now) throw BillingException(BillingFailure.VERIFICATION_FAILED)
      return EntitlementGrant(kind, validUntil)
    } catch (error: BillingException) {
      throw error
    } catch (error: Exception) {
      throw BillingException(BillingFailure.VERIFICATION_FAILED)
    }
  }
}
